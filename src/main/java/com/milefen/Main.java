/*
 * Prints a fixed greeting to standard output and ignores its arguments.
 */
package com.milefen;

public class Main 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello world!" );
    }
}
