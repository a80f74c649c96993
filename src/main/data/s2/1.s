H
3/m.map,/map2.png
02,2
d1,2
I
4第二关开始了！,2000
