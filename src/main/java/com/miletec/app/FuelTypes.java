/*
 * Maps short text codes ("G", "D", "L", "E", "B", "HG", "HD", "HL", "H2") to the integer fuel type
 * constants, returning 0 for any other code.
 */
package com.miletec.app;

public class FuelTypes {
    public static final int GASOLINE = 1;
    public static final int DIESEL = 2;
    public static final int LPG = 3;
    public static final int EV = 4;
    public static final int H2 = 5;

    public static final int BYFUEL = 13;
    public static final int HGASOLINE = 14;
    public static final int HDIESEL = 24;
    public static final int HLPG = 34;


    /**
     * Matching is exact and case-sensitive, so "g" returns 0. A null argument throws
     * NullPointerException, as a switch on a String does.
     */
    public static int convertToFuelType(String txt) {
        int ret;
        switch(txt){
            case "G":
                ret=GASOLINE;
                break;
            case "D":
                ret=DIESEL;
                break;
            case "L":
                ret=LPG;
                break;
            case "E":
                ret=EV;
                break;
            case "B":
                ret=BYFUEL;
                break;
            case "HG":
                ret=HGASOLINE;
                break;
            case "HD":
                ret=HDIESEL;
                break;
            case "HL":
                ret=HLPG;
                break;
            case "H2":
                ret=H2;
                break;
            default:
                ret=0;
        }

        return ret;
    }
}
