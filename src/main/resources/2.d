Down below.
Digging through the ledge with key 5 drops a monster to the ground. The earth wall down there turns them back: climb it with key 4 or tunnel through it with key 6.
