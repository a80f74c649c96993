M/s2.pak
6/1.s
