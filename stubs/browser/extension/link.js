// Stand-in for the add-on's link to the background script; content.js sends its message itself.
