package com.example.game2

import android.app.Activity

/** The second example game's code (src/test/games/game2): a landscape launcher activity and a singleTask one. */
class MainActivity : Activity()

class TaskActivity : Activity()
