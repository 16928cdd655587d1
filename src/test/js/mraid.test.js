'use strict';
const test = require('node:test');
const assert = require('node:assert');
const vm = require('node:vm');
const fs = require('node:fs');
const path = require('node:path');

const SRC = fs.readFileSync(
    path.join(__dirname, '../../main/resources/OrmmaAdController.min.js'), 'utf8');

// Loads the script into a fresh context with a bridge stand-in that records calls.
function load() {
    const calls = [];
    const recorder = (bridge) => new Proxy({}, {
        get: (t, name) => (...args) => { calls.push([bridge + '.' + String(name), ...args]); }
    });
    const ctx = vm.createContext({
        ORMMADisplayControllerBridge: recorder('display'),
        ORMMANetworkControllerBridge: recorder('network')
    });
    vm.runInContext(SRC, ctx);
    return { mraid: ctx.mraid, ctx, calls };
}

test('expand sends URL and expand properties', () => {
    const { mraid, calls } = load();
    mraid.setExpandProperties({ width: 300, height: 250 });
    mraid.expand('http://x/e.html');
    const [name, url, json] = calls[0];
    assert.strictEqual(name, 'display.expand');
    assert.strictEqual(url, 'http://x/e.html');
    const props = JSON.parse(json);
    assert.strictEqual(props.width, 300);
    assert.strictEqual(props.height, 250);
});

test('close reaches the bridge', () => {
    const { mraid, calls } = load();
    mraid.close();
    assert.deepStrictEqual(calls, [['display.close']]);
});

test('resize: MRAID 2 and MRAID 1 forms', () => {
    const { mraid, calls } = load();
    mraid.setResizeProperties({ width: 320, height: 200, offsetX: 5, offsetY: 10,
        customClosePosition: 'center', allowOffscreen: false });
    mraid.resize();
    mraid.resize(320, 100);
    assert.deepStrictEqual(calls, [
        ['display.resizeMRaid2', 320, 200, 5, 10, false, 'center'],
        ['display.resize', 320, 100]
    ]);
});

test('events reach listeners', () => {
    const { mraid, ctx, calls } = load();
    let state, error;
    mraid.addEventListener('stateChange', () => { throw new Error('bad listener'); });
    mraid.addEventListener('stateChange', (s) => { state = s; });
    mraid.fireEvent(ctx.ORMMA_EVENT_STATE_CHANGE, 'expanded');
    assert.strictEqual(state, 'expanded');
    assert.strictEqual(mraid.getState(), 'expanded');

    const onSize = () => {};
    mraid.addEventListener('sizeChange', onSize);
    mraid.removeEventListener('sizeChange', onSize);
    assert.deepStrictEqual(calls,
        [['display.startOrientationListener'], ['display.stopOrientationListener']]);

    mraid.addEventListener('error', (msg, action) => { error = [msg, action]; });
    ctx.Ormma.fireError('expand', 'Wrong number');
    assert.deepStrictEqual(error, ['Wrong number', 'expand']);
});
