package com.example.game

import android.app.Activity
import android.os.Bundle

/** The example game's code (src/test/games/game1): Robolectric loads a game's classes from the class path. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Example game"
    }
}

class SecondActivity : Activity()
