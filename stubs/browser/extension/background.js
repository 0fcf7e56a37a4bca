// Stand-in for the add-on's background script: passes each message of a page to the native host org.elberia.helper
// (elberia-browser-host) and hands back its answer.
chrome.runtime.onMessage.addListener((msg, sender, answer) => { chrome.runtime.sendNativeMessage("org.elberia.helper", msg, answer); return true; });
