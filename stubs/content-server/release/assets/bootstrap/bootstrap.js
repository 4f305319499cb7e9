// Shows the content state that the app's bridge reports, and starts the install with the choice made.
var bridge = window.NinjaSnapAndroid;
function show(status) {
  document.getElementById('state').textContent = status.state || '...';
  var progress = document.getElementById('progress');
  progress.max = status.total || 1;
  progress.value = status.downloaded || 0;
}
show(JSON.parse(bridge ? bridge.contentStatus() : '{}'));
window.addEventListener('ninjasnap-content', function (event) { show(event.detail); });
document.getElementById('install').addEventListener('click', function () {
  bridge.startContentInstall(document.getElementById('language').value, document.getElementById('voice').value);
});
