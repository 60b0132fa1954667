Quick feet.
Press * to let the night run at double speed, and once more to slow it down. Key 0 lets go of the selected monster.
