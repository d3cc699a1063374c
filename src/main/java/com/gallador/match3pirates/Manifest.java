/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.gallador.match3pirates;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.gallador.booty_quest.permission.C2D_MESSAGE";
    }
}
