/*
 * Holds a template language's key and numeric code; the key is "template.lang." plus the
 * subclass's suffix, so "Dummy" gives "template.lang.Dummy".
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.template.TemplateCompiler;
import com.lansadex.content.template.TemplateLanguage;

public abstract class CompilerBase implements TemplateLanguage, TemplateCompiler {
	String key;
	int code;
		
	protected CompilerBase(String keySuffix, int code) {
		this.code = code;
		this.key = commonKeyPrefix + keySuffix;
	}
	
    public String getKey() {
		return key;
	}

	public int getCode() {
		return code;
	}

	/**
     * Static data
     */
    private static final String commonKeyPrefix = "template.lang.";
}
