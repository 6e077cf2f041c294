/*
 * Checked exception that carries only a message string.
 */
package com.vellanex.sobrr.base.exceptions;

public class CreateCountException extends Exception
{

	public CreateCountException(String str)
	{
		super(str);
	}
}
