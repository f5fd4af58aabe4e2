// { "framework": "Vue" }
new Vue({ el: '#root', render: function (h) { return h('text', '地铁异常行程') } })
