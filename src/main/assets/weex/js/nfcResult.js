// { "framework": "Vue" }
new Vue({ el: '#root', render: function (h) { return h('text', '读卡结果') } })
