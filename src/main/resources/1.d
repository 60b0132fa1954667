The gap.
The monsters start on a high ledge and turn back at its edge. Give one of them a rope with key 1 and the others will follow it down.
Down below an earth wall keeps them from the trap: tunnel through it with key 6, or let one climb it with key 4.
