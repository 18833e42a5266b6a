package com.lansadex.content.data;

import com.lansadex.content.Interpreter;

import java.util.Map;

/**
 * Interpreter that takes its input as a parameter map.
 */
public interface TemplateInterpreter extends Interpreter {
    void interpret(Map parameters);
}
