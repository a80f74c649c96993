7kills,0
