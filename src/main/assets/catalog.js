(function () {
  /*
   * Reads the work shown on the site: on a work page its title, description, cover, chapter
   * links and external id; on a chapter page the work title from the work link and the ids from
   * the bookmark element. Returns a JSON string, {error} when the page shows no work.
   */
  function absolute(value) {
    try { return value ? new URL(value, location.href).href : ''; } catch (error) { return ''; }
  }
  function text(node) {
    return node ? (node.textContent || '').trim() : '';
  }
  function meta(externalId) {
    return externalId >= 1 ? { externalId: externalId, siteId: '1', type: 'MANGA' } : null;
  }
  var workLink = document.querySelector('a.work-link');
  if (workLink) {
    var progress = document.querySelector('app-bookmark-progress[external-id]');
    return JSON.stringify({
      url: location.href,
      workTitle: text(workLink),
      syncMeta: meta(progress ? Number(progress.getAttribute('external-id')) : 0)
    });
  }
  var title = text(document.querySelector('h1'));
  var list = document.getElementById('chapters-list');
  if (!title || !list) return JSON.stringify({ error: 'Страница не похожа на страницу произведения' });
  var chapters = [];
  list.querySelectorAll('a.chapter-link').forEach(function (link) {
    var url = absolute(link.getAttribute('href'));
    if (url) chapters.push({ url: url, title: text(link) });
  });
  var description = document.querySelector('meta[name="description"]');
  var cover = document.querySelector('img.work-cover');
  var result = {
    url: location.href,
    workTitle: title,
    description: description ? (description.getAttribute('content') || '').trim() : '',
    chapters: chapters,
    syncMeta: meta(Number(list.getAttribute('data-external-id')))
  };
  if (cover && absolute(cover.getAttribute('src'))) result.cover = absolute(cover.getAttribute('src'));
  return JSON.stringify(result);
})()
