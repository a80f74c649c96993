E
j50
n
