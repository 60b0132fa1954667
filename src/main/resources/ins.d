Monsters hop out of the spawn point and walk until something stops them. Lead every one of them into a trap before the time runs out. The level is won when no monster is left.

Move the cursor with the arrows or 2, 4, 6 and 8; 1, 3, 7 and 9 move it on a slant. Put it over a monster and press FIRE to select it.

A selected monster that walks takes one order. Each order uses one from its count in the bar below; walking into a basket raises a count.
#0 Key 1: rope down a ledge
#1 Key 2: build a bridge
#2 Key 3: block the way
#3 Key 4: climb a wall
#4 Key 5: dig down
#5 Key 6: tunnel through earth

Key 0 drops the selection. Key * toggles double speed. A soft key opens the pause menu.
