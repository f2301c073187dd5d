(function () {
  /*
   * Reads the open chapter page: the page images, the chapter and work titles and the bookmark
   * element that carries the site's ids. Selectors come from __SKAZKA_EXTRACT_CONFIG when the
   * services wrap this script, and from the built-in source's values when it runs bare.
   * Returns a JSON string.
   */
  var defaults = {
    pageSelector: 'img.page-image',
    pageAttribute: 'src',
    titleSelector: 'h1.chapter-title',
    workLinkSelector: 'a.work-link',
    progressSelector: 'app-bookmark-progress'
  };
  var given = typeof __SKAZKA_EXTRACT_CONFIG === 'undefined' || !__SKAZKA_EXTRACT_CONFIG ? {} : __SKAZKA_EXTRACT_CONFIG;
  var config = {};
  Object.keys(defaults).forEach(function (key) {
    config[key] = typeof given[key] === 'string' && given[key] ? given[key] : defaults[key];
  });
  function text(selector) {
    var node = document.querySelector(selector);
    return node ? (node.textContent || '').trim() : '';
  }
  var pages = [];
  var ready = true;
  document.querySelectorAll(config.pageSelector).forEach(function (image) {
    var value = image.getAttribute(config.pageAttribute) || '';
    var url = '';
    try { url = value ? new URL(value, location.href).href : ''; } catch (error) { url = ''; }
    if (url.indexOf('https://') !== 0) ready = false;
    pages.push({ index: pages.length, url: url });
  });
  var selector = document.querySelector('select.page-selector');
  if (selector && selector.options.length !== pages.length) ready = false;
  var progress = document.querySelector(config.progressSelector);
  var syncMeta = null;
  if (progress) {
    var externalId = Number(progress.getAttribute('external-id'));
    var vol = Number(progress.getAttribute('vol'));
    var num = Number(progress.getAttribute('num'));
    if (externalId >= 1 && !isNaN(vol) && !isNaN(num)) {
      syncMeta = { externalId: externalId, siteId: '1', type: 'MANGA', vol: vol, num: num };
    }
  }
  return JSON.stringify({
    url: location.href,
    complete: ready && pages.length >= 1 && pages.length <= 1000,
    expected: pages.length,
    pages: pages,
    title: text(config.titleSelector) || document.title,
    workTitle: text(config.workLinkSelector),
    syncMeta: syncMeta
  });
})()
