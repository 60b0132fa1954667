The last monster is gone.
Every trap has done its work and the night is quiet again.

Thank you for playing!
