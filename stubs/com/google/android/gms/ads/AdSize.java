/*
 * Stand-in for the ad service's banner sizes, which are not served here: only the BANNER size
 * that Start asks for.
 */
package com.google.android.gms.ads;

public final class AdSize
{
    public static final AdSize BANNER = new AdSize();

    private AdSize()
    {
    }
}
