/*
 * Checked exception that carries only a message string.
 */
package com.vellanex.sobrr.base.exceptions;

public class CommentException extends Exception
{

	public CommentException(String str)
	{
		super(str);
	}
}
