package com.lansadex.content.template.impl;

import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.EvaluationEnvironment;
import com.lansadex.content.template.IllegalSymbolException;
import com.lansadex.content.template.SymbolException;
import com.lansadex.content.template.Token;
import com.lansadex.content.template.TokenException;

import java.util.Collection;

/**
 * This class implements stubs for the methods that all environments must support.
 * Concrete environments which do not support some of these operations may use this
 * class to provide the unsupported operations.
 */
public class DefaultEnvironment
implements CompilationEnvironment, EvaluationEnvironment {

    /**
     * Generate a Fetch token for use during evaluation. Will always throw an exception.
     *
     * @param symbol the symbol to be fetched.
     * @return the constructed token
     * @throws SymbolException if the symbol is nonexistent.
     */
    public Token.Fetch genFetch(String symbol) throws SymbolException {
        // Every operation throws, so subclasses override only what they support.
        SymbolException e = new IllegalSymbolException("Default environment does not support fetches.",
                symbol);
        throw e;
    }

    /**
     * Generate a Store token for use during evaluation. Will always throw an exception.
     *
     * @param symbol the symbol to be stored to.
     * @return the constructed token
     * @throws SymbolException if the symbol is nonexistent.
     */
    public Token.Store genStore(String symbol) throws SymbolException {
        SymbolException e = new IllegalSymbolException("Default environment does not support stores.",
                symbol);
        throw e;
    }

    /**
     * Generate an Action token for use during evaluation. Will always throw an exception.
     *
     * @param symbol the symbol to be acted upon.
     * @return the constructed token
     * @throws SymbolException if the symbol is nonexistent.
     */
    public Token.Action genAction(String symbol) throws SymbolException {
        SymbolException e = new IllegalSymbolException("Default environment does not support actions.",
                symbol);
        throw e;
    }

    /**
     * Evaluate a Fetch token. Will always throw an exception.
     *
     * @param operand the token to be evaluated
     * @return the value of the symbol
     * @throws TokenException if anything goes wrong during evaluation.
     */
    public Object evalFetch(Token.Fetch operand) throws TokenException {
        // Evaluation fails with TokenException, whereas generation fails with SymbolException.
        throw new TokenException("Default environment does not support fetches.");
    }

    /**
     * Evaluate a Store token. Will always throw an exception.
     *
     * @param operand the token to be evaluated
     * @param value the value to be associated with the symbol represented by the token.
     * @throws TokenException if anything goes wrong during evaluation.
     */
    public void evalStore(Token.Store operand, Object value) throws TokenException {
        throw new TokenException("Default environment does not support stores.");
    }

    /**
     * Evaluate an Action token. Will always throw an exception.
     *
     * @param operand the token to be evaluated
     * @param parameters the parameters for the action
     * @throws TokenException if anything goes wrong during evaluation.
     */
    public void evalAction(Token.Action operand, Object[] parameters) throws TokenException {
        throw new TokenException("Default environment does not support actions.");
    }

    /**
     * Get all the property tokens referenced by the environment. Will always throw an exception.
     * 
     * @return the referenced property tokens
     * @throws TokenException if anything goes wrong during evaluation.
     */
    public Collection getReferencedProperties() throws TokenException {
        // A subclass that tracks properties must override this, or callers get an exception
        // instead of an empty collection.
        throw new TokenException("Default environment does not support collections.");
    }
}
