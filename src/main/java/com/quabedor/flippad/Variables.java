/*
 * Defines two public string constants that name a play button type and a web button type.
 */
package com.quabedor.flippad;

public class Variables
{
    public static final String BTN_TYPEPLAY = "&buttonTypePlay";
    public static final String BTN_TYPEWEB = "&buttonTypeWeb";
}
