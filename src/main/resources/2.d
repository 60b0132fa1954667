Other ways.
Digging through the ledge with key 5 drops a monster to the ground. A bridge, key 2, leads them over the gap to the far ledge, which has an edge of its own.
