// { "framework": "Vue" }
new Vue({ el: '#root', render: function (h) { return h('text', '城市通卡充值') } })
