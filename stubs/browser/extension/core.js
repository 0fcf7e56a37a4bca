// Stand-in for the add-on's shared code; the stand-in add-on needs none.
