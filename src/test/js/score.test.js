// The test page's scoring (src/main/assets/test.html), on node's own test runner.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const html = fs.readFileSync(__dirname + '/../../main/assets/test.html', 'utf8');
const page = {window: {}};
vm.runInNewContext(html.match(/<script>([\s\S]*)<\/script>/)[1], page);

// Two right, one wrong, one unanswered.
const questions = [{answer: 0}, {answer: 1}, {answer: 2}, {answer: 3}];
const answers = [0, 1, 3, null];

test('with realscore, each right answer scores positive and each wrong one costs negative', () => {
    assert.deepStrictEqual({...page.score(questions, answers, 2, 0.5, true)},
        {right: 2, wrong: 1, unanswered: 1, score: 3.5});
});

test('without realscore, the score is the number right', () => {
    assert.strictEqual(page.score(questions, answers, 2, 0.5, false).score, 2);
});
