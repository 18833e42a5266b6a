package com.lansadex.content.template.impl;

import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.IllegalSymbolException;
import com.lansadex.content.template.SymbolException;
import com.lansadex.content.template.Token;

/**
 * Compilation environment for the Hps language.
 */
public class HpsCompilationEnvironment implements CompilationEnvironment
{
	/**
	 * Fetches are not supported; always throws.
	 *
	 * @param symbolName The name to create a fetch against.
	 */
	public Token.Fetch genFetch(String symbolName) throws SymbolException
	{
		// Every symbol fetch is refused. The exception carries the symbol name so the message can
		// point at it.
		SymbolException exception = new IllegalSymbolException("HPS environment does not support fetches.", symbolName);
		throw exception;
	}

	/**
	 * Stores are not supported; always throws.
	 *
	 * @param symbolName The name to create a store against.
	 */
	public Token.Store genStore(String symbolName) throws SymbolException
	{
		// Stores are refused the same way, naming the symbol.
		SymbolException exception = new IllegalSymbolException("HPS environment does not support stores.", symbolName);
		throw exception;
	}

	/**
	 * Actions are not supported; always throws.
	 *
	 * @param symbolName The name to create an action against.
	 */
	public Token.Action genAction(String symbolName) throws SymbolException
	{
		// Actions are refused the same way, naming the symbol.
		SymbolException exception = new IllegalSymbolException("HPS environment does not support actions.", symbolName);
		throw exception;
	}
}
