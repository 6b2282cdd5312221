/*
 * Holds one static Handle, a DefaultImpl; ensureInstance reads it without changing it.
 */
package com.synolor.gegw.aoi.instance;

public final class Registry   {
    private static  Handle instance = new DefaultImpl();
    
    public static void ensureInstance(){
        Handle current = instance;
    }
    
}
