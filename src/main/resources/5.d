Many traps.
Every trap strikes in its own way: some only as a monster passes their middle, some only from one side. Watch them before you send the crowd in.
