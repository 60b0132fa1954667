The first night.
Monsters are coming out of the spawn point at the left. They walk on their own and turn back at walls.

This time the way is easy: the ground leads them straight into a trap. On the way lies a basket; the monster that walks into it raises your count of digs.

Watch the counter at the top left: it shows the monsters alive. The clock at the top right shows the time left.

When the last monster is gone, the level is won. If the clock reaches zero first, the level starts again.

Select a monster with FIRE and press 5 to let it dig down, or just watch the trap do its work.
