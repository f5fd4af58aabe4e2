// { "framework": "Vue" }
new Vue({ el: '#root', render: function (h) { return h('text', '充值订单') } })
