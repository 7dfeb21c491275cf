#!/usr/bin/env python3
# Stand-in for the app's own backend server (index.php?m=app&c=CONTROLLER&a=ACTION), which can't be had.
# Written from the app's callers: users, trips, pictures, vehicles, plates, licences, addresses and tags
# live in memory, uploaded files in a temp folder, the operators' catalogue in data.json beside this file.
# The SMS gateway is stood in by the log and GET /outbox?mobile=... (the last code sent to that mobile).
# Run (as root): python3 stubs/server/server.py -> http on 127.0.0.1:80, https on 127.0.0.1:443
# (or on the loopback address given as its first argument).
import hashlib, html, sys, io, json, math, os, random, re, secrets, shutil, signal, ssl, struct
import tempfile, threading, time, zipfile, zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as fh:
    DATA = json.load(fh)
FILES = tempfile.mkdtemp(prefix='stub-server-')
PAGE, NEAR_KM, ROOT_DISTRICT = 10, 50.0, '100000'
LOCK = threading.Lock()
MOBILE = re.compile(r'1\d{10}$')
DIST = {d['id']: d for d in DATA['districts']}
CLASSES = {c['id']: c for c in DATA['classes']}
PROVINCES = {str(i + 1): v for i, v in enumerate(DATA['provinces'])}
LETTERS = {str(i + 1): v for i, v in enumerate(DATA['letters'])}
BLOGS = {b['id']: dict(b) for b in DATA['blogs']}
TAGS = {t['id']: dict(t) for t in DATA['tags']}
users, codes, outbox = {}, {}, []          # users by key; pending codes by mobile; every code "sent"
travels, pictures, vehicles, plates, addresses = {}, {}, {}, {}, {}
tokens = {}                                 # trip ids handed out by (user key, start) before the upload
serial = [100]


def make_apk(ver, n=0):                  # one APK in 16 has an MD5 starting with 0: the stand-in is such a one
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.comment = b'%d' % n
        z.writestr(zipfile.ZipInfo('AndroidManifest.xml', (2020, 1, 1, 0, 0, 0)), 'stand-in update %s' % ver)
    return buf.getvalue() if hashlib.md5(buf.getvalue()).hexdigest()[0] == '0' else make_apk(ver, n + 1)


APK_NAME = 'app-%s.apk' % DATA['version']['code']
APK = make_apk(DATA['version']['ver'])
APK_MD5 = hashlib.md5(APK).hexdigest()


class Refuse(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def need(cond, msg, code=400):
    if not cond:
        raise Refuse(code, msg)


def ok(data=None, msg='OK', **top):
    reply = {'code': 200, 'msg': msg}
    if data is not None:
        reply['data'] = data
    reply.update(top)
    return reply


def nid():
    serial[0] += 1
    return str(serial[0])


def fnum(s, default=0.0):
    try:
        return float(str(s).replace(',', '.'))
    except (TypeError, ValueError):
        return default


def jload(s, default):
    try:
        v = json.loads(s)
        return v if isinstance(v, type(default)) else default
    except (TypeError, ValueError):
        return default


def km(lat1, lng1, lat2, lng2):
    a = (math.sin(math.radians(lat2 - lat1) / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2))
         * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 12742 * math.asin(math.sqrt(min(a, 1.0)))


def paged(rows, p, fmt):
    n = max(int(fnum(p.get('page'), 1)), 1)
    return ok([fmt(r) for r in rows[(n - 1) * PAGE:n * PAGE]], count=len(rows))


def me(p):
    u = users.get(p.get('auid', ''))
    need(u, '请先登录', 401)
    return u


def mine(table, u):
    return sorted((r for r in table.values() if r['user'] is u), key=lambda r: int(r['id']))


def owned(table, p, u, key='id', what='记录'):
    r = table.get(p.get(key, ''))
    need(r and r['user'] is u, what + '不存在', 404)
    return r


def save(kind, blob, u, name=''):
    need(blob and (blob[:3] == b'\xff\xd8\xff' or blob[:8] == b'\x89PNG\r\n\x1a\n'), '没有收到图片')
    safe = re.sub(r'\W', '', name)[:32]
    rel = '/uploads/%s/%s%s.jpg' % (kind, nid(), '_' + safe if safe else '')
    os.makedirs(os.path.dirname(FILES + rel), exist_ok=True)
    with open(FILES + rel, 'wb') as out:
        out.write(blob)
    u['uploads'].add(rel)
    return rel


def rooted(path):                       # './uploads/x.jpg' or '/uploads/x.jpg' -> '/uploads/x.jpg'
    return '/' + path.lstrip('./')


def page_html(title, body):
    t, b = html.escape(title), html.escape(body)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>' % (t, t, b))


def png(name, size=48):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    chunk = lambda kind, d: struct.pack('>I', len(d)) + kind + d + struct.pack('>I', zlib.crc32(kind + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\x00' + rgb * size) * size)) + chunk(b'IEND', b''))


ACTIONS = {}


def action(c, *names):
    def register(fn):
        for a in names:
            ACTIONS[(c, a)] = fn
        return fn
    return register


# ---- user ----
def hashpw(mobile, pw):
    return hashlib.sha256(('%s:%s' % (mobile, pw)).encode()).hexdigest()


def by_mobile(m):
    return next((u for u in users.values() if u['mobile'] == m), None)


def take_code(m, code, kind):
    need(code and codes.get(m) == (code, kind), '验证码不正确')
    del codes[m]


def check_pw(pw, confirm):
    need(len(pw) >= 6, '密码至少6位')
    need(pw == confirm, '两次输入的密码不一致')


@action('user', 'vcode')
def user_vcode(p, f):
    m, kind = p.get('mobile', '').strip(), p.get('type') or 'register_validate'
    need(MOBILE.match(m), '手机号码格式错误')
    need(by_mobile(m) if kind == 'forget_pwd' else not by_mobile(m),
         '该手机号码尚未注册' if kind == 'forget_pwd' else '该手机号码已注册')
    code = '%06d' % random.randrange(10 ** 6)
    codes[m] = (code, kind)
    outbox.append({'mobile': m, 'vcode': code, 'type': kind, 'time': int(time.time())})
    print('SMS to %s: code %s (%s)' % (m, code, kind), flush=True)
    return ok(msg='验证码已发送')


@action('user', 'signup')
def user_signup(p, f):
    m, pw = p.get('mobile', '').strip(), p.get('password', '')
    need(MOBILE.match(m), '手机号码格式错误')
    need(not by_mobile(m), '该手机号码已注册')
    check_pw(pw, p.get('pwdconfirm'))
    take_code(m, p.get('vcode', '').strip(), 'register_validate')
    u = dict(key=secrets.token_hex(16), mobile=m, pwd=hashpw(m, pw), token='', nick=p.get('nick') or m, username='',
             identity='', sex=0, face='', reset='', uploads=set(), follows=[], messages=[], license={})
    users[u['key']] = u
    return ok({'mobile': m, 'authkey': u['key'], 'nick': u['nick']}, '注册成功')


def profile(u):
    return {k: u[k] for k in ('token', 'face', 'nick', 'identity', 'sex', 'username', 'mobile')} | {'user': u['key']}


@action('user', 'signin')
def user_signin(p, f):
    m = p.get('mobile', '').strip()
    u = by_mobile(m)
    need(u and u['pwd'] == hashpw(m, p.get('password', '')), '手机号码或密码错误')
    u['token'] = secrets.token_hex(16)
    return ok(profile(u), '登录成功')


@action('user', 'valid_user')
def user_valid(p, f):
    m = p.get('mobile', '').strip()
    u = by_mobile(m)
    need(u, '该手机号码尚未注册')
    take_code(m, p.get('vcode', '').strip(), p.get('type') or 'forget_pwd')
    u['reset'] = secrets.token_hex(8)
    return ok(u['reset'], '验证通过', token=u['key'])


@action('user', 'reset_pwd')
def user_reset(p, f):
    u = me(p)
    need(u['reset'] and p.get('key') == u['reset'], '验证已失效，请重新获取验证码')
    check_pw(p.get('pwd', ''), p.get('confirm'))
    u['pwd'], u['reset'] = hashpw(u['mobile'], p['pwd']), ''
    return ok(msg='密码已重置')


@action('user', 'index')
def user_index(p, f):
    u = me(p)
    return ok({'face': '.' + u['face'] if u['face'] else '', 'nick': u['nick'],
               'license': u['license'].get('valid_for', ''), 'vehicle': str(len(mine(vehicles, u))),
               'footmark': str(len(mine(travels, u))), 'picture': str(len(mine(pictures, u))),
               'message': str(len(u['messages']))})


@action('user', 'edit')
def user_edit(p, f):
    u = me(p)
    changes = {k: p[k].strip() for k in ('nick', 'username', 'identity', 'sex') if k in p}
    need(changes, '没有可更新的内容')
    need(changes.get('nick', 'x'), '昵称不能为空')
    if 'sex' in changes:
        need(changes['sex'] in ('0', '1', '2'), '性别取值错误')
        changes['sex'] = int(changes['sex'])
    u.update(changes)
    return ok(profile(u), '已保存')


@action('user', 'face')
def user_face(p, f):
    u = me(p)
    u['face'] = save('face', f.get('face'), u)
    return ok('.' + u['face'], '头像已更新')


# ---- travel ----
def trip_row(t):
    return {'id': t['id'], 'points': json.dumps(t['points']), 'pictures': json.dumps(t['pictures']),
            'xspeed': t['xspeed'], 'mspeed': t['mspeed'], 'stime': t['start'], 'etime': t['end'],
            'spoint': t['spoint'], 'epoint': t['epoint'], 'stamp': t['stamp'], 'distance': int(round(t['distance']))}


def trip_id(u, start):                  # a trip has its id from its start on, before its first upload
    t = next((t for t in mine(travels, u) if t['start'] == start), None)
    return t['id'] if t else tokens.setdefault((u['key'], start), nid())


@action('travel', 'token')
def travel_token(p, f):
    u, start = me(p), p.get('start', '').strip()
    need(start.isdigit(), '缺少行程开始时间')
    return ok(int(trip_id(u, int(start))))


@action('travel', 'update')
def travel_update(p, f):
    u, start = me(p), p.get('start_time', '').strip()
    need(start.isdigit(), '缺少行程开始时间')
    tid = trip_id(u, int(start))
    t = travels.get(tid) or {'id': tid, 'user': u, 'raw': {}}
    p = t['raw'] = t['raw'] | p         # a repeated upload of the same trip keeps what it does not resend
    locs = [l for l in jload(p.get('locations'), []) if isinstance(l, dict)]
    speeds = [fnum(l.get('speed')) for l in locs]
    end, dist = int(fnum(p.get('end'))), fnum(p.get('distance'))
    hours = (end - int(start)) / 3.6e6
    t.update(start=int(start), end=end, spoint=p.get('point_start') or '', epoint=p.get('point_end') or '',
             points=jload(p.get('points'), []), pictures=jload(p.get('pictures'), {}), locations=locs,
             speeds=speeds, distance=dist, xspeed=fnum(p.get('xspeed')) or max(speeds, default=0.0),
             mspeed=round(dist / 1000 / hours, 1) if hours > 0 else 0.0,
             stamp=time.strftime('%Y-%m-%d %H:%M', time.localtime(int(start) / 1000)))
    travels[t['id']] = t
    return ok({'id': t['id']}, '行程已保存', start=start)


@action('travel', 'index')
def travel_index(p, f):
    return paged(sorted(mine(travels, me(p)), key=lambda t: -t['start']), p, trip_row)


@action('travel', 'detail')
def travel_detail(p, f):
    t = travels.get(p.get('tid', ''))
    need(t, '行程不存在', 404)
    return ok(trip_row(t) | {'locations': json.dumps(t['locations']), 'speeds': json.dumps(t['speeds']),
                             'max_speed': '%.1f' % t['xspeed'], 'mean_speed': '%.1f' % t['mspeed'],
                             'point_start': t['spoint'], 'point_end': t['epoint']})


# ---- picture ----
def pic_row(x):
    tid = next((t['id'] for t in travels.values() if t['user'] is x['user'] and x['id'] in t['pictures']), '')
    return {'id': x['id'], 'thumb': '.' + x['imgs'][0], 'tid': tid, 'lat': x['lat'], 'lng': x['lng'],
            'dateline': x['dateline'], 'upcount': str(len(x['likes'])), 'tag': x['tag'], 'note': x['note'],
            'type': x['type'], 'nick': x['user']['nick'], 'face': x['user']['face']}


def near(p, tag=''):
    lat, lng = fnum(p.get('lat')), fnum(p.get('lng'))
    rows = [x for x in pictures.values() if x['display'] == 0 and tag in ('', '0', x['tag'])
            and km(lat, lng, x['lat'], x['lng']) <= NEAR_KM]
    return sorted(rows, key=lambda x: km(lat, lng, x['lat'], x['lng']))


@action('picture', 'image')
def picture_image(p, f):
    u, name = me(p), p.get('img') or 'image'
    return ok(save('picture', f.get(name) or next(iter(f.values()), None), u, name), '上传成功')


@action('picture', 'publish')
def picture_publish(p, f):
    u, imgs, tag = me(p), jload(p.get('imgs'), []), p.get('tag', '')
    need(imgs and all(isinstance(i, str) and i in u['uploads'] for i in imgs), '请先上传图片')
    need(tag in ('', '0') or tag in TAGS, '标签不存在')
    x = dict(id=nid(), user=u, imgs=imgs, tag=tag, lat=fnum(p.get('lat')), lng=fnum(p.get('lng')),
             display=int(fnum(p.get('display'))), type=int(fnum(p.get('type'))), note=p.get('note', ''),
             dateline=int(time.time()), likes=set())
    pictures[x['id']] = x
    return ok(msg='发布成功', pid=x['id'])


@action('picture', 'index')
def picture_index(p, f):
    return paged(sorted(mine(pictures, me(p)), key=lambda x: -int(x['id'])), p, pic_row)


@action('picture', 'photo_list')
def picture_nearby(p, f):
    return paged(near(p, p.get('filter', '')), p, pic_row)


@action('tche', 'test')
def picture_pins(p, f):
    return ok([{'id': x['id'], 'lat': x['lat'], 'lng': x['lng']} for x in near(p)[:50]])


@action('picture', 'detail')
def picture_detail(p, f):
    x, viewer = pictures.get(p.get('id', '')), users.get(p.get('auid', ''))
    need(x, '图片不存在', 404)
    return ok(pic_row(x) | {'imgs': json.dumps(x['imgs']), 'updone': int(bool(viewer) and viewer['key'] in x['likes'])})


@action('picture', 'updone')
def picture_like(p, f):
    u, x = me(p), pictures.get(p.get('id', ''))
    need(x, '图片不存在', 404)
    liked = u['key'] not in x['likes']
    if liked:
        x['likes'].add(u['key'])
        if x['user'] is not u:
            x['user']['messages'].append({'from': u['nick'], 'picture': x['id'], 'time': int(time.time())})
    else:
        x['likes'].discard(u['key'])
    return ok(int(liked), '已点赞' if liked else '已取消')


# ---- vehicle and plate ----
def plate_row(pl):
    return {'id': pl['id'], 'province': pl['province'], 'letter': pl['letter'], 'code': pl['code'],
            'province_val': PROVINCES[pl['province']], 'letter_val': LETTERS[pl['letter']], 'plate': pl['plate']}


def vehicle_row(v, prefix='.'):
    row = {k: v.get(k, '') for k in ('id', 'mode', 'vin', 'engine', 'register_date', 'issue_date')}
    row['plate'] = plate_row(plates[v['plate_id']])
    if v.get('picture'):                # the list cuts the first character off without looking
        row['picture'] = prefix + v['picture']
    return row


@action('vehicle', 'index')
def vehicle_index(p, f):
    return paged(mine(vehicles, me(p)), p, vehicle_row)


@action('vehicle', 'intro')
def vehicle_intro(p, f):
    v = vehicles.get(p.get('id', ''))
    need(v, '车辆不存在', 404)
    return ok(vehicle_row(v, ''))


@action('vehicle', 'edit')
def vehicle_edit(p, f):
    u = me(p)
    pl = owned(plates, p, u, 'plate_id', '车牌')
    v = next((v for v in vehicles.values() if v['plate_id'] == pl['id']), None) or {'id': nid(), 'user': u}
    if p.get('picture'):
        need(rooted(p['picture']) in u['uploads'], '图片不存在')
        v['picture'] = rooted(p['picture'])
    v.update({k: p[k].strip() for k in ('mode', 'vin', 'engine', 'register_date', 'issue_date') if k in p})
    v['plate_id'] = pl['id']
    vehicles[v['id']] = v
    return ok(v['id'], '车辆信息已保存')


@action('vehicle', 'picture')
def vehicle_picture(p, f):
    u = me(p)
    return ok(save('vehicle', f.get('vehicle'), u), '上传成功')


@action('plate', 'params')
def plate_params(p, f):
    return ok({'province': [{'id': k, 'alias': v} for k, v in PROVINCES.items()],
               'letter': [{'id': k, 'letter': v} for k, v in LETTERS.items()]})


@action('plate', 'add', 'edit')
def plate_save(p, f):
    u = me(p)
    pl = owned(plates, p, u, 'id', '车牌') if p['a'] == 'edit' else {'id': nid(), 'user': u}
    code = p.get('code', '').strip().upper()
    need(p.get('province') in PROVINCES, '请选择省份简称')
    need(p.get('letter') in LETTERS, '请选择发牌机关代号')
    need(re.fullmatch(r'[A-Z0-9]{5,6}', code), '车牌号码应为5到6位字母或数字')
    title = PROVINCES[p['province']] + LETTERS[p['letter']] + code
    need(not any(o['plate'] == title for o in mine(plates, u) if o is not pl), '该车牌已添加')
    pl.update(province=p['province'], letter=p['letter'], code=code, plate=title)
    plates[pl['id']] = pl
    return ok(pl['id'], '车牌已保存')


# ---- licence ----
LICENSE_TEXT = ('identity', 'username', 'nationality', 'address', 'birthday', 'issue_date', 'valid_from', 'valid_for',
                'archives', 'barcode')


def license_row(u):
    l = u['license']
    row = {k: l.get(k, '') for k in LICENSE_TEXT} | {'sex': l.get('sex', 0)}
    row['picture'] = '.' + l['picture'] if l.get('picture') else ''
    if l.get('classes'):
        row.update(classes=int(l['classes']), classes_title=CLASSES[l['classes']]['title'])
    return row


@action('license', 'index')
def license_index(p, f):
    return ok(license_row(me(p)))


@action('license', 'update')
def license_update(p, f):
    u = me(p)
    l, changes = u['license'], {k: p[k].strip() for k in LICENSE_TEXT if k in p}
    if 'sex' in p:
        need(p['sex'] in ('0', '1', '2'), '性别取值错误')
        changes['sex'] = int(p['sex'])
    if 'classes' in p:
        need(p['classes'] in CLASSES, '准驾车型不存在')
        changes['classes'] = p['classes']
    if 'license' in f:
        changes['picture'] = save('license', f['license'], u)
    need(changes, '没有可更新的内容')
    l.update(changes)
    return ok(license_row(u), '驾照信息已保存')


@action('license', 'classes')
def license_classes(p, f):
    return ok(DATA['classes'])


# ---- address ----
def address_row(a):
    names, d = [], DIST[a['district_id']]
    while d:
        names.insert(0, d['name'])
        d = DIST.get(d['parent_id'])
    return {k: a[k] for k in ('id', 'name', 'mobile', 'district_id', 'address')} | {
        'zipcode': DIST[a['district_id']]['zipcode'], 'isdefault': '1' if a['isdefault'] else '0',
        'full_district': names}


def address_list(u):
    return ok([address_row(a) for a in mine(addresses, u)])


@action('address', 'index')
def address_index(p, f):
    return address_list(me(p))


@action('address', 'add', 'edit')
def address_save(p, f):
    u = me(p)
    a = owned(addresses, p, u, 'id', '地址') if p['a'] == 'edit' else {'id': nid(), 'user': u,
                                                                        'isdefault': not mine(addresses, u)}
    fields = {k: p.get(k, '').strip() for k in ('name', 'mobile', 'district_id', 'address')}
    need(fields['name'], '请填写收货人')
    need(MOBILE.match(fields['mobile']), '手机号码格式错误')
    need(DIST.get(fields['district_id'], {}).get('level') == 4, '请选择完整的所在地区')
    need(fields['address'], '请填写详细地址')
    a.update(fields)
    addresses[a['id']] = a
    return ok(a['id'], '地址已保存')


@action('address', 'delete')
def address_delete(p, f):
    u = me(p)
    a = addresses.pop(owned(addresses, p, u, 'id', '地址')['id'])
    rest = mine(addresses, u)
    if a['isdefault'] and rest:
        rest[0]['isdefault'] = True
    return address_list(u)


@action('address', 'set_default')
def address_default(p, f):
    u = me(p)
    chosen = owned(addresses, p, u, 'id', '地址')
    for a in mine(addresses, u):
        a['isdefault'] = a is chosen
    return address_list(u)


@action('address', 'get_district')
def address_district(p, f):
    parent = p.get('id') or ROOT_DISTRICT
    need(parent == ROOT_DISTRICT or parent in DIST, '地区不存在', 404)
    return ok([d for d in DATA['districts'] if d['parent_id'] == parent])


# ---- blog, tag, box, index ----
@action('blog', 'category')
def blog_category(p, f):
    return ok(DATA['blog_categories'], count=len(DATA['blog_categories']))


@action('blog', 'index')
def blog_index(p, f):
    cate = p.get('cate')                # no cate: the insurance list, whose reader cuts a character off the thumb
    insurance = cate is None
    cate = DATA['insurance_category'] if insurance else cate
    need(cate in ('', '0') or any(c['id'] == cate for c in DATA['blog_categories']), '分类不存在', 404)
    rows = sorted((b for b in BLOGS.values() if cate in ('', '0', b['cate'])), key=lambda b: -b['dateline'])
    return paged(rows, p, lambda b: {
        'id': b['id'], 'title': b['title'], 'thumb': ('.' if insurance else '') + b['thumb'], 'hits': str(b['hits']),
        'url': 'http://app.example/index.php?m=app&c=blog&a=detail&id=' + b['id'], 'dataline': b['dateline']})


@action('blog', 'detail')
def blog_detail(p, f):
    b = BLOGS.get(p.get('id', ''))
    need(b, '文章不存在', 404)
    b['hits'] += 1
    return page_html(b['title'], b['body'])


def tag_row(t):
    return {'id': t['id'], 'title': t['title'], 'note': t['note'], 'hits': str(t['hits'])}


@action('tag', 'tags')
def tag_tags(p, f):
    return ok([tag_row(t) for t in TAGS.values()])


@action('tag', 'recommends')
def tag_recommends(p, f):
    return ok([tag_row(t) for t in sorted(TAGS.values(), key=lambda t: -t['hits']) if t['recommend']])


@action('tag', 'add')
def tag_add(p, f):
    u, title = me(p), p.get('title', '').strip()
    need(0 < len(title) <= 20, '标签应为1到20个字')
    t = next((t for t in TAGS.values() if t['title'] == title), None)
    if not t:
        i = nid()
        t = TAGS[i] = {'id': i, 'title': title, 'note': '', 'hits': 0, 'recommend': 0}
    if t['id'] not in u['follows']:
        u['follows'].append(t['id'])
    return ok({'id': t['id'], 'title': t['title']}, '标签已添加')


@action('tag', 'hits')
def tag_hits(p, f):
    t, u = TAGS.get(p.get('id', '')), users.get(p.get('auid', ''))
    need(t, '标签不存在', 404)
    t['hits'] += 1
    if u and t['id'] not in u['follows']:
        u['follows'].append(t['id'])
    return ok({'id': t['id'], 'hits': str(t['hits'])})


@action('tag', 'index')
def tag_index(p, f):
    return paged([TAGS[i] for i in me(p)['follows']], p, tag_row)


@action('box', 'index')
def box_index(p, f):
    need(p.get('type') in DATA['box'], '工具类别不存在', 404)
    return ok(DATA['box'][p['type']])


@action('index', 'update')
def index_update(p, f):
    v = DATA['version']
    need(fnum(p.get('code')) < v['code'], '已是最新版本', 304)
    return ok({'ver': v['ver'], 'code': str(v['code']), 'name': APK_NAME, 'md5': APK_MD5, 'note': v['note'],
               'url': 'http://app-server.example/apk/' + APK_NAME})


@action('index', 'help')
def index_help(p, f):
    return page_html(DATA['pages']['help']['title'], DATA['pages']['help']['body'])


def multipart(ctype, body):
    msg = BytesParser(policy=policy.HTTP).parsebytes(b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
    form, files = {}, {}
    for part in msg.iter_parts():
        name, blob = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
        if part.get_filename() is None:
            form[name] = blob.decode('utf-8', 'replace')
        else:
            files[name] = blob
    return form, files


class Handler(BaseHTTPRequestHandler):
    server_version = 'StubServer/1'

    def do_GET(self):
        self.route(b'')

    def do_POST(self):
        if self.headers.get('Expect', '').lower() == '100-continue':     # the app's HttpClient waits for it
            self.handle_expect_100()
        self.route(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def send(self, status, body, ctype='text/html; charset=utf-8'):
        if isinstance(body, dict):
            body, ctype = json.dumps(body, ensure_ascii=False), 'application/json; charset=utf-8'
        body = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, body):
        url = urlsplit(self.path)
        p, files, ctype = dict(parse_qsl(url.query, keep_blank_values=True)), {}, self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/'):
            form, files = multipart(ctype, body)
        else:
            form = dict(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        p.update(form)
        p = {k: v for k, v in p.items() if v != 'null'}       # signed-out callers send auid=null
        path = url.path
        if path in ('/', '/index.php'):
            fn = ACTIONS.get((p.get('c'), p.get('a')))
            if not fn:
                return self.send(404, {'code': 404, 'msg': 'unknown action %s/%s' % (p.get('c'), p.get('a'))})
            with LOCK:
                try:
                    reply = fn(p, files)
                except Refuse as e:
                    reply = {'code': e.code, 'msg': e.msg}
                except Exception as e:          # a slip here must still answer the app in its envelope
                    self.log_error('%s/%s failed: %r', p.get('c'), p.get('a'), e)
                    reply = {'code': 500, 'msg': '服务器错误'}
            return self.send(200, reply)
        if path == '/outbox':
            with LOCK:
                sent = [o for o in outbox if o['mobile'] == p.get('mobile', o['mobile'])]
            return self.send(200, ok(sent[-1])) if sent else self.send(404, {'code': 404, 'msg': 'nothing sent'})
        if path.startswith('/uploads/'):
            full = os.path.normpath(FILES + path)
            if full.startswith(FILES + os.sep) and os.path.isfile(full):
                with open(full, 'rb') as fh:
                    return self.send(200, fh.read(), 'image/jpeg')
        if path.startswith('/static/') and path.endswith('.png'):
            return self.send(200, png(path), 'image/png')
        if path.startswith('/page/') and path[6:] in DATA['pages']:
            return self.send(200, page_html(**DATA['pages'][path[6:]]))
        if path == '/apk/' + APK_NAME:
            return self.send(200, APK, 'application/vnd.android.package-archive')
        self.send(404, {'code': 404, 'msg': 'not found'})


def main():
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    addr = sys.argv[1] if len(sys.argv) > 1 else '127.0.0.1'
    servers = [ThreadingHTTPServer((addr, 80), Handler), ThreadingHTTPServer((addr, 443), Handler)]
    servers[1].socket = ctx.wrap_socket(servers[1].socket, server_side=True)
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: stop.set())
    print('listening on %s:80 (http) and %s:443 (https)' % (addr, addr), flush=True)
    while not stop.wait(1):
        pass
    for s in servers:
        s.shutdown()
        s.server_close()


if __name__ == '__main__':
    try:
        main()
    finally:
        shutil.rmtree(FILES, ignore_errors=True)
