// { "framework": "Vue" }
new Vue({ el: '#root', render: function (h) { return h('text', '请将城市通卡贴近手机背面') } })
