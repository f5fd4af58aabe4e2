/*
 * Signs and verifies messages with SM2 over the sm2p256v1 curve, using BouncyCastle key and point
 * types. Key pairs are either generated at random or rebuilt from a private scalar and an encoded
 * point, and public keys are exported in 33-byte compressed form. Signing and verification both
 * first hash a fixed user identity, the curve coefficients, the base point and the public key into
 * Z with SM3. They then hash Z followed by the message to get e, so a signature verifies only when
 * both sides use the same identity and public key. The signature is the pair (r, s), packed as 64
 * bytes with r first.
 */
package com.aldatra.plugins.heb_qrcode.util;

import com.aldatra.offline_qrcode_lib.util.HexUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public class SM2 {
	//用户标识长度及默认用户标识
	private String ENTLA = "0080";
	/**
	 * These two hex strings are decoded and fed first into the Z hash by sm2GetZ, so changing
	 * either one changes every signature and breaks verification against a peer that keeps the old
	 * values.
	 */
	private String IDA = "31323334353637383132333435363738";
	//生成公私钥对
	public AsymmetricCipherKeyPair generateKeyPair() {
		//多个包都有sm2曲线的实现，bouncycastle 为我们准备了一个曲线参数的工具,这里使用
		X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		// 转换为通用 ECDomainParameters
		ECDomainParameters domainParams = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(),
				x9.getSeed());
		//随机数生成器
		ECKeyGenerationParameters p = new ECKeyGenerationParameters(domainParams, new SecureRandom());
		//初始化密钥生成器
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		// After init, the new pair goes through validPubXY, and null is returned instead of the
		// pair when that check fails, so callers must handle a null result.
		generator.init(p);
		//生成密钥对
		AsymmetricCipherKeyPair k = generator.generateKeyPair();
		//判断公钥是否有效 私钥无法判断，目前没发现好的合理的方法
		return validPubXY(((ECPublicKeyParameters)k.getPublic()).getQ())?k:null;
	}

	/**
	 * Rebuilds a pair from existing key material: xy must be an encoded curve point that
	 * decodePoint accepts, compressed or not, and d is the private scalar as big-endian bytes.
	 */
	public AsymmetricCipherKeyPair generateKeyPair(byte[] d, byte[] xy) {
		//多个包都有sm2曲线的实现，bouncycastle 为我们准备了一个曲线参数的工具,这里使用
		X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		// 转换为通用 ECDomainParameters
		ECDomainParameters domainParams = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(),
				x9.getSeed());
		ECPublicKeyParameters p = new ECPublicKeyParameters(x9.getCurve().decodePoint(xy), domainParams);
		// new BigInteger(d) reads d as signed two's complement, so a first byte of 0x80 or above
		// gives a negative scalar unless a zero byte leads, as it does in the arrays getPrivateKey
		// returns.
		BigInteger key = new BigInteger(d);
        ECPrivateKeyParameters dp = new ECPrivateKeyParameters(key, domainParams);
		return new AsymmetricCipherKeyPair(p, dp);
	}

	//获取私钥字节数组
	public byte[] getPrivateKey(AsymmetricCipherKeyPair k){
		// toByteArray gives the minimal signed form, so the length is not fixed at 32: a 33rd
		// leading zero byte appears when the top bit is set, and the array is shorter when the
		// scalar has leading zero bytes.
		return ((ECPrivateKeyParameters)k.getPrivate()).getD().toByteArray();
	}

	//默认压缩获取公钥字节数组   POINT
	public byte[] getPublicKey(AsymmetricCipherKeyPair k){
		// getEncoded(true) yields the 33-byte compressed point: one prefix byte for the parity of
		// y, then 32 bytes of x.
		return ((ECPublicKeyParameters)k.getPublic()).getQ().getEncoded(true);
	}

	//检验公钥 x y 是否有效
	public boolean validPubXY(ECPoint q){
		// Each coordinate in 64 hex digits, leading zeros kept.
		String x = String.format("%064X", q.getXCoord().toBigInteger());
		String y = String.format("%064X", q.getYCoord().toBigInteger());
		System.out.println("x:"+x);
		System.out.println("y:"+y);
		// %064X pads with zeros but never truncates, so this returns false only for a coordinate
		// wider than 64 hex digits; a 255-bit x, for example, is padded to 64 characters and
		// passes.
		return x.length() == 64 && y.length() == 64;
	}

	//数字签名
	public BigInteger[] sign(AsymmetricCipherKeyPair keyPair, byte[] msgBytes) {
		SM3Digest sm3Digest = new SM3Digest();
		//生成Z值
		//1 获取公钥参数
        ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();
		//2 生成Z
        byte[] z = sm2GetZ(ecPublicKeyParameters);
		//3. 获取Z值和明文msg的hash并生成Sm3摘要值
		byte[] md = new byte[32];
		// e is SM3 over Z and then the message, and BigInteger(1, md) reads it as an unsigned
		// 256-bit number.
		sm3Digest.update(z, 0, z.length);
		sm3Digest.update(msgBytes, 0, msgBytes.length);
		sm3Digest.doFinal(md, 0);
		// 将摘要值转换为BigInteger类型并计算签名值
		BigInteger msg = new BigInteger(1, md);
		SecureRandom random = new SecureRandom();
		// Retries with a fresh random k until r and s are both acceptable; the key and curve
		// values read inside the loop stay the same on every pass.
		do {
			ECPrivateKeyParameters priP = (ECPrivateKeyParameters) keyPair.getPrivate();
			BigInteger d = priP.getD();
			ECPoint g = priP.getParameters().getG();
			BigInteger n = priP.getParameters().getN();
			BigInteger k;
			// Draws bitLength(n) random bits and rejects 0 and anything at or above n, so k is
			// uniform in [1, n-1].
			do {
				k = new BigInteger(n.bitLength(), random);
			} while (k.equals(BigInteger.ZERO) || k.compareTo(n) >= 0);
			// r = (e + x1) mod n, where x1 is the affine x coordinate of kG; normalize makes
			// getXCoord return that affine value.
			BigInteger r = msg.add(g.multiply(k).normalize().getXCoord().toBigInteger()).mod(n);
			// 验证r=0 || r+k=n
			if(!r.equals(BigInteger.ZERO) && !r.add(k).equals(n)) {
				// 计算s值
				BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply((k.subtract(r.multiply(d))).mod(n)).mod(n);
				// s is (1 + d)^-1 · (k − r·d) mod n; a zero s restarts the loop with a new k, as
				// do the r = 0 and r + k = n cases checked before it.
				if(!s.equals(BigInteger.ZERO)) {
					return new BigInteger[] {r,s};
				}
			}
		} while (true);
	}

	//数字签名
	public byte[] sign(byte[] data , AsymmetricCipherKeyPair keyPair) {
		// Packs the (r, s) pair into a fixed 64-byte array, r in bytes 0-31 and s in bytes 32-63,
		// each big-endian.
		BigInteger[] sign = sign(keyPair, data);
		BigInteger r = sign[0];
		BigInteger s = sign[1];
		byte[] sig = new byte[64];
		byte[] rb = r.toByteArray();
		byte[] sb = s.toByteArray();
		// r and s are below n, so toByteArray gives at most 33 bytes, and a 33rd byte is the zero
		// sign byte added when the top bit is set; that byte is dropped here.
		if(33 == rb.length) {
			byte[] t = new byte[rb.length-1];
			System.arraycopy(rb, 1, t, 0, rb.length-1);
		  	rb = t;
		}
		if(33 == sb.length) {
		  	byte[] t = new byte[sb.length-1];
		  	System.arraycopy(sb, 1, t, 0, sb.length-1);
		  	sb = t;
		}
		// r、s 各占32字节，不足时左侧补零
		System.arraycopy(rb, 0, sig, 32 - rb.length, rb.length);
		// Example: a 31-byte r lands at offsets 1-31 with byte 0 left zero, and s always ends at
		// byte 63.
		System.arraycopy(sb, 0, sig, 64 - sb.length, sb.length);
		return sig;
	}

	//数字签名验证
	public boolean verify(byte[] msgByte, byte[] signature, byte[] publicKey) {
		//0.创建摘要计算对象
		SM3Digest sm3Digest = new SM3Digest();
		//1 genCurveParams公钥参数工具类
		X9ECParameters x9ECParameters = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		//2 生成参数对象调用ECDomainParameters构造参数对象
		ECDomainParameters ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(),
				x9ECParameters.getG(), x9ECParameters.getN());
		//3 解码公钥点
        ECPoint ecPoint = x9ECParameters.getCurve().decodePoint(publicKey);
		//4 生成公钥参数对象
		ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(ecPoint, ecDomainParameters);
		//5 获取Z值
		byte[] z = sm2GetZ(ecPublicKeyParameters);
		//6 生成摘要值
		byte[] md = new byte[32];
		// e is built exactly as in sign, but Z comes from the public key passed in, so it must be
		// the signer's key.
		sm3Digest.update(z, 0, z.length);
		sm3Digest.update(msgByte, 0, msgByte.length);
		sm3Digest.doFinal(md, 0);
		//7 将摘要值转换为BigInteger
		BigInteger e = new BigInteger(1, md);
		//8 获取基点G和阶n
		ECPoint g = ecPublicKeyParameters.getParameters().getG();
		BigInteger n = ecPublicKeyParameters.getParameters().getN();

		// Each 32-byte half is copied behind a zero byte so that new BigInteger reads it as
		// non-negative; the signature must hold at least 64 bytes or arraycopy throws.
		byte[] r = new byte[33];
		byte[] s = new byte[33];
		System.arraycopy(signature, 0, r, 1, 32);
		System.arraycopy(signature, 32, s, 1, 32);

		BigInteger sign_r = new BigInteger(r);//signature r
		BigInteger sign_s = new BigInteger(s);//signature s

		//9 验证签名是否正常
		// 验证r不等于1且不等于n
		if(sign_r.equals(BigInteger.ONE) || sign_r.equals(n)) {
			return false;
		}
		// 验证s不等于1且不等于n
		if(sign_s.equals(BigInteger.ONE) || sign_s.equals(n)) {
			return false;
		}
		//10  t = (r + s)modn对t进行非零验证
		BigInteger t = sign_r.add(sign_s).mod(n);
		// With t = 0, tP is the point at infinity and the sum would depend on s alone, so that
		// case is rejected.
		if(t.equals(BigInteger.ZERO)) {
			return false;
		}
		//11 计算椭圆曲线点(x1 ,y1) = sg + tP_A
		BigInteger x = e.add(g.multiply(sign_s).add(ecPoint.multiply(t)).normalize().getXCoord().toBigInteger()) .mod(n);
		// 验证签名是否是刚才生成数据的签名
		if(x.equals(sign_r)) {
			// Succeeds when (e + x1) mod n, with x1 the affine x of sG + tP, equals r; this is the
			// same formula sign used to form r.
			return true;
		}
		return false;
	}

	/**
	 * Builds the point from affine x and y and returns its 33-byte compressed encoding.
	 */
	public byte[] getPublicKey(BigInteger x, BigInteger y) {
		X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		return x9.getCurve().createPoint(x,y).getEncoded(true);
	}

	/**
	 * xy is hex of any encoding decodePoint accepts, and the point is always re-encoded
	 * compressed, so a 65-byte uncompressed input comes back as 33 bytes.
	 */
	public byte[] getPublicKey(String xy) {
		X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		return x9.getCurve().decodePoint(Hex.decode(xy)).getEncoded(true);
	}

	/**
	 * Computes Z with SM3 over the identity length and identity, then a, b, Gx, Gy, Px and Py in
	 * that order; sign and verify both depend on this exact order.
	 */
	public byte[] sm2GetZ(ECPublicKeyParameters ecPublicKeyParameters) {
		SM3Digest sm3Digest = new SM3Digest();
		byte[] defData = HexUtil.hex2bin(ENTLA + IDA);
		sm3Digest.update(defData, 0, defData.length);

		// %064X makes a, b, Px and Py exactly 32 bytes each with leading zeros kept, since each
		// value is below the 256-bit field prime.
		byte[] A = HexUtil.hex2bin(String.format("%064X", ecPublicKeyParameters.getParameters().getCurve().getA().toBigInteger()));
		sm3Digest.update(A, 0, A.length);

        byte[] B = HexUtil.hex2bin(String.format("%064X", ecPublicKeyParameters.getParameters().getCurve().getB().toBigInteger()));
		sm3Digest.update(B, 0, B.length);

        // Gx and Gy come from the string form of the raw field elements rather than from %064X.
        byte[] Gx = HexUtil.hex2bin(ecPublicKeyParameters.getParameters().getG().getDetachedPoint().getRawXCoord().toString());
		sm3Digest.update(Gx, 0, Gx.length);

        byte[] Gy = HexUtil.hex2bin(ecPublicKeyParameters.getParameters().getG().getDetachedPoint().getRawYCoord().toString());
		sm3Digest.update(Gy, 0, Gy.length);

        // normalize gives Q's affine coordinates before they are hashed.
        byte[] Px = HexUtil.hex2bin(String.format("%064X", ecPublicKeyParameters.getQ().normalize().getXCoord().toBigInteger()));
		sm3Digest.update(Px, 0, Px.length);

        byte[] Py = HexUtil.hex2bin(String.format("%064X", ecPublicKeyParameters.getQ().normalize().getYCoord().toBigInteger()));
		sm3Digest.update(Py, 0, Py.length);

		// SM3's digest size is 32, so Z is 32 bytes.
		byte[] p = new byte[sm3Digest.getDigestSize()];
		sm3Digest.doFinal(p,0);
		return p;
	}
}
