package com.drarilia.myapplication.request;

/**
 * The app's shared values.
 */
public class TAPPCont {

    /** The server's base address; by default the server stand-in on this machine. */
    public static String baseUrl = "http://127.0.0.1:8080/";

    /** The logged-in user's id. */
    public static String unionId;
}
