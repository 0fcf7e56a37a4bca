// Stand-in for the add-on's page script: says hello to ElbeRia from each https page.
chrome.runtime.sendMessage({op: "hello"});
