// Şoför Terminali sayfası: her istek DriverNative.post ile yeni bir kimlikle gider, yanıt
// window.driverReply ile aynı kimliğe döner.
(function () {
  'use strict';
  var screen = document.getElementById('screen');
  var messageBox = document.getElementById('message');
  var nextId = 1;
  var pending = {};
  var view = 'start';
  var driver = null;
  var polling = null;

  function say(text, isError) {
    messageBox.textContent = text || '';
    messageBox.className = isError ? 'error' : '';
  }

  function element(tag, text, attributes) {
    var node = document.createElement(tag);
    if (text) node.textContent = text;
    for (var name in attributes || {}) node.setAttribute(name, attributes[name]);
    return node;
  }

  function button(text, action, secondary) {
    var node = element('button', text, secondary ? { 'class': 'secondary' } : null);
    node.addEventListener('click', action);
    screen.appendChild(node);
    return node;
  }

  function field(labelText, id, type) {
    var label = element('label', labelText);
    var input = element('input', null, { id: id, type: type || 'text', autocomplete: 'off' });
    if (type === 'password') input.setAttribute('inputmode', 'numeric');
    label.appendChild(input);
    screen.appendChild(label);
    return input;
  }

  function show(name) {
    view = name;
    screen.textContent = '';
  }

  function send(action, payload, done) {
    var id = nextId++;
    pending[id] = { action: action, payload: payload, done: done };
    DriverNative.post(id, action, JSON.stringify(payload));
  }

  function stopPolling() {
    if (polling) clearTimeout(polling);
    polling = null;
  }

  window.driverReply = function (id, result, error, meta) {
    var request = pending[id];
    delete pending[id];
    if (error) {
      var start = request && (request.action === 'state' || request.action === 'dtDrivers');
      if (start) show('pair');
      say(error, true);
      if (request && meta && meta.retryable) {
        var retry = element('button', 'Tekrar dene', { 'class': 'secondary' });
        retry.addEventListener('click', function () {
          retry.remove();
          send(request.action, request.payload, request.done);
        });
        screen.appendChild(retry);
      }
      if (start) pairing();
      return;
    }
    if (!request) return;
    if (result && result.completed === true) {
      stopPolling();
      loadDrivers('İşlem tamamlandı. İyi yolculuklar.');
      return;
    }
    request.done(result || {});
  };

  function loadDrivers(text) {
    stopPolling();
    driver = null;
    show('start');
    say(text || '');
    send('state', {}, function (state) {
      if (!state.paired) {
        show('pair');
        screen.appendChild(element('p', 'Bu telefon henüz bir bilgisayarla eşleşmedi.'));
        pairing();
        return;
      }
      send('dtDrivers', {}, driverList);
    });
  }
  window.loadDrivers = function () { loadDrivers(); };

  function pairing() {
    button('Bilgisayarla eşleştir', function () { DriverNative.pair(); });
    tools();
  }

  function driverList(reply) {
    show('list');
    screen.appendChild(element('h2', 'Şoförünüzü seçin'));
    (reply.drivers || []).forEach(function (item) {
      button(item.name, function () { say(''); item.pinSet ? pinForm(item) : setupForm(item); });
    });
    tools();
  }

  function tools() {
    screen.appendChild(element('h2', 'Araçlar'));
    button('Bağlantı kontrolü', function () {
      send('guardCheck', {}, function (guard) {
        var list = element('dl');
        Object.keys(guard).forEach(function (key) {
          list.appendChild(element('dt', key));
          list.appendChild(element('dd', String(guard[key])));
        });
        screen.appendChild(list);
      });
    }, true);
    button('Güncelleme', function () {
      say('Güncelleme kontrol ediliyor…');
      send('downloadUpdate', {}, function (update) {
        say(update.message);
        if (update.ready) button('Kurulumu aç', function () { send('installUpdate', {}, function () { say('Android kurulum ekranı açılıyor…'); }); });
      });
    }, true);
    button('Tanıtım', function () { send('openTraining', {}, function () { say('Tanıtım açılıyor…'); }); }, true);
  }

  window.driverUpdateProgress = function (text) { say(text); };

  function required(inputs) {
    for (var i = 0; i < inputs.length; i++) {
      if (!inputs[i].value.trim()) {
        say(inputs[i].parentNode.firstChild.textContent + ' boş bırakılamaz.', true);
        return false;
      }
    }
    return true;
  }

  function pinForm(item) {
    driver = item;
    show('form');
    screen.appendChild(element('h2', item.name));
    var pin = field('PIN', 'driverPin', 'password');
    button('Giriş', function () {
      if (!required([pin])) return;
      send('dtLogin', { driverId: item.id, driverPin: pin.value.trim() }, function () { pin.value = ''; journey(); });
    });
    button('PIN’imi unuttum', function () {
      send('pinResetRequest', { driverId: item.id }, function () {
        setupForm(item);
        say('PIN sıfırlama istendi. Yöneticinizden kurulum kodunu alın.');
      });
    }, true);
    button('Geri', function () { loadDrivers(); }, true);
  }

  function setupForm(item) {
    driver = item;
    show('form');
    screen.appendChild(element('h2', item.name + ' · PIN oluştur'));
    var code = field('Kurulum kodu', 'setupCode');
    var pin = field('Yeni PIN', 'newPin', 'password');
    button('PIN’i kaydet', function () {
      if (!required([code, pin])) return;
      send('pinSetup', { driverId: item.id, setupCode: code.value.trim(), newPin: pin.value.trim() }, function () {
        pinForm(item);
        say('PIN kaydedildi. Yeni PIN ile giriş yapın.');
      });
    });
    button('Geri', function () { loadDrivers(); }, true);
  }

  function journey() {
    show('session');
    say('Hoş geldiniz, ' + driver.name + '.');
    button('QR göster', function () {
      send('dtPrepare', {}, function (prepared) {
        waiting('İstasyon bilgisayarına bu QR’ı okutun.');
        screen.insertBefore(element('img', null, { 'class': 'qr', src: prepared.qrImage, alt: 'Şoför QR' }), screen.firstChild);
        poll(prepared.requestId);
      });
    });
    button('İstasyon QR’ını okut', function () {
      send('dtStationPrepare', {}, function (prepared) {
        waiting('İstasyon QR’ı okunuyor…');
        send('scanStation', {}, function (scan) {
          if (scan.cancelled) { journey(); return; }
          send('dtStationScan', { requestId: prepared.requestId, qrPayload: scan.qrPayload }, function () { say('İstasyon onayı bekleniyor…'); });
        });
      });
    });
    var plate = field('Misafir plaka', 'plate');
    button('Misafir talebi gönder', function () {
      if (!required([plate])) return;
      send('guestRequest', { plate: plate.value.trim() }, function () { plate.value = ''; say('Misafir talebi iletildi.'); });
    }, true);
    button('Çıkış', logout, true);
  }

  function waiting(text) {
    show('waiting');
    say(text);
    button('İptal', function () {
      DriverNative.cancelSession();
      loadDrivers('İşlem iptal edildi. Yeniden giriş yapın.');
    }, true);
  }

  function poll(requestId) {
    polling = setTimeout(function () {
      send('dtStatus', { requestId: requestId }, function () { if (view === 'waiting') poll(requestId); });
    }, 3000);
  }

  function logout() {
    stopPolling();
    send('dtLogout', {}, function () { loadDrivers('Oturum kapatıldı.'); });
  }

  window.suspendDriver = function () {
    if (view === 'session' || view === 'waiting' || view === 'form') loadDrivers('Şoför oturumu kapandı. Yeniden giriş yapın.');
    else if (view === 'start') loadDrivers();
  };

  window.leaveDriver = function () {
    if (view === 'session' || view === 'waiting') logout();
    else if (view === 'form') loadDrivers();
  };

  loadDrivers();
})();
