package com.lansadex.content.template.hpslang.parse;

import java.io.IOException;

/**
 * This interface describes a character stream that maintains line and
 * column number positions of the characters.  It also has the capability
 * to backup the stream to some extent.
 */
public interface CharStream {

   /**
    * Returns the next character from the selected input.  The method
    * of selecting the input is the responsibility of the class
    * implementing this interface.  
    */
   char readChar() throws IOException;

   /**
    * Returns the column position of the character last read.
    */
   int getEndColumn();

   /**
    * Returns the line number of the character last read.
    */
   int getEndLine();

   /**
    * Returns the column number of the first character in the
    * current token (the image string).
    */
   int getBeginColumn();

   /**
    * Returns the line number of the first character in the 
    * current token.
    */
   int getBeginLine();

   /**
    * Returns the next character that marks the beginning of the next token.
    * All characters must remain in the buffer between two successive calls
    * to this method to implement backup correctly.
    */
   char BeginToken() throws IOException;

   /**
    * Returns a string made up of characters from the marked token beginning 
    * to the current peek position inclusive.
    */
   String GetImage();

   /**
    * Returns an array of characters that make up the suffix of length 'len' for
    * the currently matched token.
    * This is used to build up the matched string for use in actions in the
    * case of MORE.  A simple and inefficient implementation of
    * this can be done by just calling {@link CharStream#GetImage} and
    * then returning an array of that String.  An efficient
    * implementation can be done if the implementation did not reuse token
    * text buffers.
    * @param len the number of characters to include
    */
   char[] GetSuffix(int len);

   /**
    * The lexer calls this function to indicate that it has extracted
    * the token.
    */
   void Done();

   /**
    * Backs up the stream by the given number of characters.
    */
   void backup( int amount );
}
