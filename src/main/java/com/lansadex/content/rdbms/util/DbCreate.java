package com.lansadex.content.rdbms.util;

import com.lansadex.content.ContentSystem;

public class DbCreate
{
	public static void main(String[] args)
	{
		try
		{
			// Exit code 0 means success and 1 means failure, with the stack trace printed to the
			// content system error stream.
			DbUtil.createSchema();
		}
		catch(Exception e)
		{
			e.printStackTrace(ContentSystem.err);
			System.exit(1);
		}
		System.exit(0);
	}
}
