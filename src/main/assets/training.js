// Tanıtım sayfası: istasyona giden her istek TrainingNative.post ile yeni bir kimlikle gider,
// yanıt window.trainingReply ile aynı kimliğe döner.
(function () {
  'use strict';
  var nextId = 1;
  var pending = {};
  var paired = false;
  var repeat = null;
  var messageBox = document.getElementById('message');

  function say(text, isError) {
    messageBox.textContent = text || '';
    messageBox.className = isError ? 'error' : '';
  }

  function send(action, payload, done) {
    var id = nextId++;
    pending[id] = done;
    TrainingNative.post(id, action, JSON.stringify(payload));
  }

  function call(payload, text) {
    send('call', payload, function (value) {
      document.getElementById('state').textContent = JSON.stringify(value, null, 2);
      if (text) say(text);
    });
  }

  window.trainingReply = function (id, value, error) {
    var done = pending[id];
    delete pending[id];
    if (error) { say(error, true); return; }
    if (done) done(value || {});
  };

  function startViewing() {
    stopViewing();
    if (paired) repeat = setInterval(function () { if (!Object.keys(pending).length) call({ action: 'view' }); }, 5000);
  }

  function stopViewing() {
    if (repeat) clearInterval(repeat);
    repeat = null;
  }

  // A pause drops every reply still owed to the page.
  window.trainingSuspend = function () { stopViewing(); pending = {}; };
  window.trainingResume = startViewing;

  function on(id, action) { document.getElementById(id).addEventListener('click', action); }

  on('pairScan', function () {
    send('pairScan', {}, function (value) {
      if (value.cancelled) { say('Okuma iptal edildi.'); return; }
      paired = true;
      say('İstasyona bağlandı.');
      startViewing();
    });
  });
  on('view', function () { call({ action: 'view' }); });
  on('fuel', function () { call({ action: 'request', product: 'fuel' }, 'Yakıt talebi gönderildi. İstasyondaki onay QR’ını okutun.'); });
  on('adblue', function () { call({ action: 'request', product: 'adblue' }, 'AdBlue talebi gönderildi. İstasyondaki onay QR’ını okutun.'); });
  on('approvalScan', function () {
    send('approvalScan', {}, function (value) {
      if (value.cancelled) { say('Okuma iptal edildi.'); return; }
      call({ action: 'scan', code: value.code }, 'Onaylandı. Dolum simülasyonu başlıyor.');
    });
  });
  on('cancel', function () { call({ action: 'cancel' }, 'Talep iptal edildi.'); });
  on('exitTraining', function () { send('exit', {}, function () { say(''); }); });
})();
