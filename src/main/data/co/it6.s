E
i30
m
