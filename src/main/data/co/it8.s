E
V
o
