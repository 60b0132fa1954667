The gap.
The monsters start on a high ledge and turn back at its edge. Give one of them a rope with key 1 and the others will follow it down to the trap.
A bridge, key 2, leads them over the gap instead.
