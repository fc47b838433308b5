package com.example.quadroplayer

/**
 * The one backend every screen talks to. A run against another backend (the stand-in on this
 * machine) sets it before the first activity starts.
 */
@Volatile
var API_BASE_URL: String = "https://api.tvservice.example"
