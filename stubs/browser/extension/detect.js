// Stand-in for the add-on's sign-in form finder; the stand-in add-on finds none.
