Hold the line.
A block, key 3, stops every monster that walks into it and sends it back the other way. Use it to keep them near the trap.
