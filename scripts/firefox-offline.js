// Firefox preferences for running the program here: the tests open the signing page (a file://
// page) and the log file in Firefox, which must not reach outside this machine. Every connection
// goes to a closed port on 127.0.0.1. .ci/run copies this file into /etc/firefox-esr/.
pref("network.proxy.type", 1, locked);
pref("network.proxy.http", "127.0.0.1", locked);
pref("network.proxy.http_port", 9, locked);
pref("network.proxy.share_proxy_settings", true, locked);
pref("network.proxy.socks_remote_dns", true, locked);
pref("network.proxy.no_proxies_on", "", locked);
pref("network.trr.mode", 5, locked);
pref("network.dns.disablePrefetch", true, locked);
pref("network.prefetch-next", false, locked);
pref("network.captive-portal-service.enabled", false, locked);
pref("network.connectivity-service.enabled", false, locked);
pref("app.update.auto", false, locked);
pref("app.normandy.enabled", false, locked);
pref("toolkit.telemetry.enabled", false, locked);
pref("datareporting.policy.dataSubmissionEnabled", false, locked);
pref("browser.safebrowsing.malware.enabled", false, locked);
pref("browser.safebrowsing.phishing.enabled", false, locked);
pref("extensions.update.enabled", false, locked);
pref("dom.push.enabled", false, locked);
