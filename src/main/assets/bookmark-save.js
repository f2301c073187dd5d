(function (args) {
  /*
   * Reads or writes the account bookmark of the open chapter through the site's own request
   * client. A call with poll false starts the request and keeps its result under
   * args.operation; a call with poll true returns that result as a JSON string: waiting, then
   * found/empty (read) or verified/mismatch (write), or error with code and httpStatus.
   */
  var results = window.__skazkaBookmark || (window.__skazkaBookmark = {});
  if (args.poll) return JSON.stringify(results[args.operation] || { state: 'waiting' });
  results[args.operation] = { state: 'waiting' };
  function fail(code, error) {
    var status = error && error.response ? error.response.status : 0;
    results[args.operation] = { state: 'error', code: code, httpStatus: status };
  }
  var progress = document.querySelector('app-bookmark-progress[external-id][vol][num]');
  var client = window.rm_h && rm_h.xuser && rm_h.xuser.getAxiosInstance ? rm_h.xuser.getAxiosInstance() : null;
  if (!progress || !client) {
    fail('NOT_READY', null);
    return JSON.stringify(results[args.operation]);
  }
  var base = location.origin + '/api/bookmark/';
  var elementId = { externalId: Number(progress.getAttribute('external-id')), siteId: '1', type: 'MANGA' };
  function read() {
    return client.post(base + 'getAllList', { elementIds: [elementId], includeSettings: false }).then(function (reply) {
      var list = reply && reply.data && reply.data.list ? reply.data.list : [];
      for (var i = 0; i < list.length; i++) {
        var id = list[i].element && list[i].element.elementId;
        if (id && String(id.externalId) === String(elementId.externalId)) return list[i];
      }
      return null;
    });
  }
  function resumeOf(item) {
    if (!item || item.status === 'FULL_DELETE' || !item.resume || !item.resume.url) return '';
    return new URL(item.resume.url, location.origin + '/').href;
  }
  function pageOf(url) {
    var match = /#page=(\d+)$/.exec(url);
    return match ? Number(match[1]) : 0;
  }
  var chapterPath = new URL(args.chapterUrl, location.origin + '/').pathname;
  if (args.readOnly) {
    read().then(function (item) {
      var resume = resumeOf(item);
      results[args.operation] = resume ? { state: 'found', resume: resume } : { state: 'empty' };
    }, function (error) { fail('READ_FAILED', error); });
    return JSON.stringify(results[args.operation]);
  }
  read().then(function (item) {
    var status = item && item.status && item.status !== 'FULL_DELETE' && item.status !== 'RATED' ? item.status : 'WATCHING';
    return client.post(base + 'save', {
      elementId: elementId,
      status: status,
      vol: Number(progress.getAttribute('vol')),
      num: Number(progress.getAttribute('num')),
      page: args.page,
      chapterChange: false
    });
  }).then(function () {
    return read();
  }).then(function (item) {
    var resume = resumeOf(item);
    var path = resume ? new URL(resume).pathname : '';
    if (path === chapterPath && pageOf(resume) === args.page) {
      results[args.operation] = { state: 'verified' };
    } else {
      results[args.operation] = { state: 'mismatch', savePage: args.page, actualPage: resume ? pageOf(resume) : -1, actualPath: path };
    }
  }, function (error) { fail('SAVE_FAILED', error); });
  return JSON.stringify(results[args.operation]);
})
