[playlist]
NumberOfEntries=2
File1=http://localhost:8642/live
Title1=Sample Live Radio
Length1=-1
File2=http://localhost:8642/live2
Title2=Sample Live Radio 2
Length2=-1
Version=2
