// 页面侧的原生桥。YueNative.call(type, fields) 经 YueAndroid.postMessage 发出 {type, rid, …fields}，
// 返回的 Promise 由原生侧调用 window.__yueReply(rid, payload) 兑现；YueNative.send 发出无需回复的消息。
// 原生侧回调 YueNative.onFilesPicked / onPathPicked / onTtsDone / onTtsError，由页面自己设置。
(function () {
  var N = window.YueNative = window.YueNative || {};
  var waiting = {};
  var seq = 0;

  function post(msg) {
    window.YueAndroid.postMessage(JSON.stringify(msg));
  }

  N.send = function (type, fields) {
    post(Object.assign({}, fields, { type: type }));
  };

  N.call = function (type, fields) {
    var rid = 'r' + (++seq);
    return new Promise(function (resolve, reject) {
      waiting[rid] = resolve;
      try {
        post(Object.assign({}, fields, { type: type, rid: rid }));
      } catch (e) {
        delete waiting[rid];
        reject(e);
      }
    });
  };

  window.__yueReply = function (rid, payload) {
    var done = waiting[rid];
    delete waiting[rid];
    if (done) done(payload);
  };
})();
