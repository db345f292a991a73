document.addEventListener('xiboDC.initialise', function (e) {
	var answer = xiboDC.makeRequest(e.detail.params);
	if (answer.status === 200) xiboDC.setData('demo', answer.data);
});
