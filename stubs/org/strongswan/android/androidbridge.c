/* Stand-in for strongSwan's native library libandroidbridge (the VPN engine, not rebuilt): empty,
 * so that System.loadLibrary("androidbridge") finds a library; no tunnel is built. */
