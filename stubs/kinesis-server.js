// Stand-in for the AWS endpoints that the Kinesis producer library calls, on one local TLS port:
// kinesalite (in memory) answers Kinesis; this file answers the two calls kinesalite does not know,
// STS GetCallerIdentity and CloudWatch PutMetricData, both form-encoded (Action=...).
// Usage: node kinesis-server.js PORT [STREAM...]   (each STREAM is created with one shard)
const https = require('https')
const kinesalite = require('kinesalite')

const port = Number(process.argv[2] || 4567)
const streams = process.argv.slice(3)

const server = kinesalite({ssl: true, createStreamMs: 0})
const kinesis = server.listeners('request')[0]
server.removeAllListeners('request')
server.on('request', (req, res) => {
  if (!String(req.headers['content-type']).startsWith('application/x-www-form-urlencoded')) {
    console.log(req.headers['x-amz-target'])
    return kinesis(req, res)
  }
  let body = ''
  req.on('data', chunk => { body += chunk })
  req.on('end', () => {
    const action = new URLSearchParams(body).get('Action')
    const result = {
      GetCallerIdentity: '<GetCallerIdentityResult><Arn>arn:aws:iam::000000000000:user/local</Arn>' +
        '<UserId>LOCAL</UserId><Account>000000000000</Account></GetCallerIdentityResult>',
      PutMetricData: ''
    }[action]
    res.setHeader('Content-Type', 'text/xml')
    if (result === undefined) {
      res.statusCode = 400
      return res.end(`<ErrorResponse><Error><Code>InvalidAction</Code><Message>${action}</Message></Error></ErrorResponse>`)
    }
    res.end(`<${action}Response>${result}<ResponseMetadata><RequestId>local</RequestId></ResponseMetadata></${action}Response>`)
  })
})

server.listen(port, 'localhost', () => {
  console.log(`Kinesis, STS and CloudWatch stand-in on https://localhost:${port}`)
  streams.forEach(createStream)
})

function createStream(name) {
  const request = https.request({
    host: 'localhost', port, method: 'POST', path: '/', rejectUnauthorized: false,
    headers: {
      'Content-Type': 'application/x-amz-json-1.1',
      'X-Amz-Target': 'Kinesis_20131202.CreateStream',
      'X-Amz-Date': '20150101T000000Z',
      Authorization: 'AWS4-HMAC-SHA256 Credential=local/20150101/us-east-1/kinesis/aws4_request, ' +
        'SignedHeaders=host, Signature=local'
    }
  }, response => {
    response.resume()
    console.log(`CreateStream ${name}: ${response.statusCode}`)
  })
  request.end(JSON.stringify({StreamName: name, ShardCount: 1}))
}
