// The host page's side of a data connector: the player calls initialise and setDisplayTags, the
// connector's script reaches the player's "Android" bridge through these functions.
window.xiboDC = {
	dataSetId: null,
	params: null,
	tags: [],
	initialise: function (dataSetId, params) {
		this.dataSetId = dataSetId;
		this.params = params;
		document.dispatchEvent(new CustomEvent('xiboDC.initialise', {detail: {dataSetId: dataSetId, params: params}}));
	},
	setDisplayTags: function (tags) { this.tags = tags; },
	makeRequest: function (url) { return JSON.parse(Android.makeRequest(url, '')); },
	setData: function (key, value) { Android.setData(key, typeof value === 'string' ? value : JSON.stringify(value)); },
	setCriteria: function (name, value, ttl) { Android.setCriteria(name, String(value), ttl || 0); },
	notifyHost: function (key) { Android.notifyHost(key); }
};
