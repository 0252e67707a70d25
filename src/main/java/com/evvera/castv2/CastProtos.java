package com.evvera.castv2;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class CastProtos {

    private CastProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class CastMessage extends GeneratedMessageLite<CastMessage, CastMessage.Builder> implements CastProtos.CastMessageOrBuilder {
        private int bitField0_;
        public static final int PROTOCOL_VERSION_FIELD_NUMBER = 1;
        private int protocolVersion_;
        public static final int SOURCE_ID_FIELD_NUMBER = 2;
        private String sourceId_;
        public static final int DESTINATION_ID_FIELD_NUMBER = 3;
        private String destinationId_;
        public static final int NAMESPACE_FIELD_NUMBER = 4;
        private String namespace_;
        public static final int PAYLOAD_TYPE_FIELD_NUMBER = 5;
        private int payloadType_;
        public static final int PAYLOAD_UTF8_FIELD_NUMBER = 6;
        private String payloadUtf8_;
        public static final int PAYLOAD_BINARY_FIELD_NUMBER = 7;
        private ByteString payloadBinary_;

        private CastMessage() {
            this.sourceId_ = "";
            this.destinationId_ = "";
            this.namespace_ = "";
            this.payloadUtf8_ = "";
            this.payloadBinary_ = ByteString.EMPTY;
        }

        public boolean hasProtocolVersion() {
            return (this.bitField0_ & 1) != 0;
        }

        public CastProtos.CastMessage.ProtocolVersion getProtocolVersion() {
            CastProtos.CastMessage.ProtocolVersion version = CastProtos.CastMessage.ProtocolVersion.forNumber(this.protocolVersion_);
            return version == null ? CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0 : version;
        }

        private void setProtocolVersion(CastProtos.CastMessage.ProtocolVersion version) {
            this.protocolVersion_ = version.getNumber();
            this.bitField0_ |= 1;
        }

        private void clearProtocolVersion() {
            this.bitField0_ &= -2;
            this.protocolVersion_ = 0;
        }

        public boolean hasSourceId() {
            return (this.bitField0_ & 2) != 0;
        }

        public String getSourceId() {
            return this.sourceId_;
        }

        public ByteString getSourceIdBytes() {
            return ByteString.copyFromUtf8(this.sourceId_);
        }

        private void setSourceId(String sourceId) {
            sourceId.getClass();
            this.bitField0_ |= 2;
            this.sourceId_ = sourceId;
        }

        private void clearSourceId() {
            this.bitField0_ &= -3;
            this.sourceId_ = getDefaultInstance().getSourceId();
        }

        private void setSourceIdBytes(ByteString bytes) {
            this.sourceId_ = bytes.toStringUtf8();
            this.bitField0_ |= 2;
        }

        public boolean hasDestinationId() {
            return (this.bitField0_ & 4) != 0;
        }

        public String getDestinationId() {
            return this.destinationId_;
        }

        public ByteString getDestinationIdBytes() {
            return ByteString.copyFromUtf8(this.destinationId_);
        }

        private void setDestinationId(String destinationId) {
            destinationId.getClass();
            this.bitField0_ |= 4;
            this.destinationId_ = destinationId;
        }

        private void clearDestinationId() {
            this.bitField0_ &= -5;
            this.destinationId_ = getDefaultInstance().getDestinationId();
        }

        private void setDestinationIdBytes(ByteString bytes) {
            this.destinationId_ = bytes.toStringUtf8();
            this.bitField0_ |= 4;
        }

        public boolean hasNamespace() {
            return (this.bitField0_ & 8) != 0;
        }

        public String getNamespace() {
            return this.namespace_;
        }

        public ByteString getNamespaceBytes() {
            return ByteString.copyFromUtf8(this.namespace_);
        }

        private void setNamespace(String namespace) {
            namespace.getClass();
            this.bitField0_ |= 8;
            this.namespace_ = namespace;
        }

        private void clearNamespace() {
            this.bitField0_ &= -9;
            this.namespace_ = getDefaultInstance().getNamespace();
        }

        private void setNamespaceBytes(ByteString bytes) {
            this.namespace_ = bytes.toStringUtf8();
            this.bitField0_ |= 8;
        }

        public boolean hasPayloadType() {
            return (this.bitField0_ & 16) != 0;
        }

        public CastProtos.CastMessage.PayloadType getPayloadType() {
            CastProtos.CastMessage.PayloadType type = CastProtos.CastMessage.PayloadType.forNumber(this.payloadType_);
            return type == null ? CastProtos.CastMessage.PayloadType.STRING : type;
        }

        private void setPayloadType(CastProtos.CastMessage.PayloadType type) {
            this.payloadType_ = type.getNumber();
            this.bitField0_ |= 16;
        }

        private void clearPayloadType() {
            this.bitField0_ &= -17;
            this.payloadType_ = 0;
        }

        public boolean hasPayloadUtf8() {
            return (this.bitField0_ & 32) != 0;
        }

        public String getPayloadUtf8() {
            return this.payloadUtf8_;
        }

        public ByteString getPayloadUtf8Bytes() {
            return ByteString.copyFromUtf8(this.payloadUtf8_);
        }

        private void setPayloadUtf8(String payloadUtf8) {
            payloadUtf8.getClass();
            this.bitField0_ |= 32;
            this.payloadUtf8_ = payloadUtf8;
        }

        private void clearPayloadUtf8() {
            this.bitField0_ &= -33;
            this.payloadUtf8_ = getDefaultInstance().getPayloadUtf8();
        }

        private void setPayloadUtf8Bytes(ByteString bytes) {
            this.payloadUtf8_ = bytes.toStringUtf8();
            this.bitField0_ |= 32;
        }

        public boolean hasPayloadBinary() {
            return (this.bitField0_ & 64) != 0;
        }

        public ByteString getPayloadBinary() {
            return this.payloadBinary_;
        }

        private void setPayloadBinary(ByteString payloadBinary) {
            payloadBinary.getClass();
            this.bitField0_ |= 64;
            this.payloadBinary_ = payloadBinary;
        }

        private void clearPayloadBinary() {
            this.bitField0_ &= -65;
            this.payloadBinary_ = getDefaultInstance().getPayloadBinary();
        }

        public static CastProtos.CastMessage parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static CastProtos.CastMessage parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static CastProtos.CastMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.CastMessage parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.CastMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.CastMessage parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.CastMessage parseFrom(InputStream stream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.CastMessage parseFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.CastMessage parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.CastMessage parseDelimitedFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.CastMessage parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CastProtos.CastMessage parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static CastProtos.CastMessage.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CastProtos.CastMessage.Builder newBuilder(CastProtos.CastMessage message) {
            return DEFAULT_INSTANCE.createBuilder(message);
        }

        private byte memoizedIsInitialized = 2;
        private static final CastProtos.CastMessage DEFAULT_INSTANCE;
        private static volatile Parser<CastProtos.CastMessage> PARSER;

        static {
            DEFAULT_INSTANCE = new CastProtos.CastMessage();
            GeneratedMessageLite.registerDefaultInstance(CastProtos.CastMessage.class, DEFAULT_INSTANCE);
        }

        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CastProtos.CastMessage();
                case NEW_BUILDER:
                    return new CastProtos.CastMessage.Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "protocolVersion_", CastProtos.CastMessage.ProtocolVersion.internalGetVerifier(), "sourceId_", "destinationId_", "namespace_", "payloadType_", CastProtos.CastMessage.PayloadType.internalGetVerifier(), "payloadUtf8_", "payloadBinary_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0007\u0000\u0001\u0001\u0007\u0007\u0000\u0000\u0005\u0001\u1d0c\u0000\u0002\u1508\u0001\u0003\u1508\u0002\u0004\u1508\u0003\u0005\u1d0c\u0004\u0006\u1008\u0005\u0007\u100a\u0006", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser currentParser = PARSER;
                    if (currentParser == null) {
                        synchronized(CastProtos.CastMessage.class) {
                            currentParser = PARSER;
                            if (currentParser == null) {
                                PARSER = currentParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return currentParser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return memoizedIsInitialized;
                case SET_MEMOIZED_IS_INITIALIZED:
                    memoizedIsInitialized = (byte)(arg0 == null ? 0 : 1);
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CastProtos.CastMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CastProtos.CastMessage> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CastProtos.CastMessage, CastProtos.CastMessage.Builder> implements CastProtos.CastMessageOrBuilder {
            private Builder() {
                super(CastProtos.CastMessage.DEFAULT_INSTANCE);
            }

            public boolean hasProtocolVersion() {
                return this.instance.hasProtocolVersion();
            }

            public CastProtos.CastMessage.ProtocolVersion getProtocolVersion() {
                return this.instance.getProtocolVersion();
            }

            public CastProtos.CastMessage.Builder setProtocolVersion(CastProtos.CastMessage.ProtocolVersion version) {
                this.copyOnWrite();
                this.instance.setProtocolVersion(version);
                return this;
            }

            public CastProtos.CastMessage.Builder clearProtocolVersion() {
                this.copyOnWrite();
                this.instance.clearProtocolVersion();
                return this;
            }

            public boolean hasSourceId() {
                return this.instance.hasSourceId();
            }

            public String getSourceId() {
                return this.instance.getSourceId();
            }

            public ByteString getSourceIdBytes() {
                return this.instance.getSourceIdBytes();
            }

            public CastProtos.CastMessage.Builder setSourceId(String value) {
                this.copyOnWrite();
                this.instance.setSourceId(value);
                return this;
            }

            public CastProtos.CastMessage.Builder clearSourceId() {
                this.copyOnWrite();
                this.instance.clearSourceId();
                return this;
            }

            public CastProtos.CastMessage.Builder setSourceIdBytes(ByteString value) {
                this.copyOnWrite();
                this.instance.setSourceIdBytes(value);
                return this;
            }

            public boolean hasDestinationId() {
                return this.instance.hasDestinationId();
            }

            public String getDestinationId() {
                return this.instance.getDestinationId();
            }

            public ByteString getDestinationIdBytes() {
                return this.instance.getDestinationIdBytes();
            }

            public CastProtos.CastMessage.Builder setDestinationId(String value) {
                this.copyOnWrite();
                this.instance.setDestinationId(value);
                return this;
            }

            public CastProtos.CastMessage.Builder clearDestinationId() {
                this.copyOnWrite();
                this.instance.clearDestinationId();
                return this;
            }

            public CastProtos.CastMessage.Builder setDestinationIdBytes(ByteString value) {
                this.copyOnWrite();
                this.instance.setDestinationIdBytes(value);
                return this;
            }

            public boolean hasNamespace() {
                return this.instance.hasNamespace();
            }

            public String getNamespace() {
                return this.instance.getNamespace();
            }

            public ByteString getNamespaceBytes() {
                return this.instance.getNamespaceBytes();
            }

            public CastProtos.CastMessage.Builder setNamespace(String value) {
                this.copyOnWrite();
                this.instance.setNamespace(value);
                return this;
            }

            public CastProtos.CastMessage.Builder clearNamespace() {
                this.copyOnWrite();
                this.instance.clearNamespace();
                return this;
            }

            public CastProtos.CastMessage.Builder setNamespaceBytes(ByteString value) {
                this.copyOnWrite();
                this.instance.setNamespaceBytes(value);
                return this;
            }

            public boolean hasPayloadType() {
                return this.instance.hasPayloadType();
            }

            public CastProtos.CastMessage.PayloadType getPayloadType() {
                return this.instance.getPayloadType();
            }

            public CastProtos.CastMessage.Builder setPayloadType(CastProtos.CastMessage.PayloadType type) {
                this.copyOnWrite();
                this.instance.setPayloadType(type);
                return this;
            }

            public CastProtos.CastMessage.Builder clearPayloadType() {
                this.copyOnWrite();
                this.instance.clearPayloadType();
                return this;
            }

            public boolean hasPayloadUtf8() {
                return this.instance.hasPayloadUtf8();
            }

            public String getPayloadUtf8() {
                return this.instance.getPayloadUtf8();
            }

            public ByteString getPayloadUtf8Bytes() {
                return this.instance.getPayloadUtf8Bytes();
            }

            public CastProtos.CastMessage.Builder setPayloadUtf8(String value) {
                this.copyOnWrite();
                this.instance.setPayloadUtf8(value);
                return this;
            }

            public CastProtos.CastMessage.Builder clearPayloadUtf8() {
                this.copyOnWrite();
                this.instance.clearPayloadUtf8();
                return this;
            }

            public CastProtos.CastMessage.Builder setPayloadUtf8Bytes(ByteString value) {
                this.copyOnWrite();
                this.instance.setPayloadUtf8Bytes(value);
                return this;
            }

            public boolean hasPayloadBinary() {
                return this.instance.hasPayloadBinary();
            }

            public ByteString getPayloadBinary() {
                return this.instance.getPayloadBinary();
            }

            public CastProtos.CastMessage.Builder setPayloadBinary(ByteString value) {
                this.copyOnWrite();
                this.instance.setPayloadBinary(value);
                return this;
            }

            public CastProtos.CastMessage.Builder clearPayloadBinary() {
                this.copyOnWrite();
                this.instance.clearPayloadBinary();
                return this;
            }
        }

        public static enum ProtocolVersion implements Internal.EnumLite {
            CASTV2_1_0(0);

            public static final int CASTV2_1_0_VALUE = 0;
            private static final Internal.EnumLiteMap<CastProtos.CastMessage.ProtocolVersion> internalValueMap = new Internal.EnumLiteMap<CastProtos.CastMessage.ProtocolVersion>() {
                public CastProtos.CastMessage.ProtocolVersion findValueByNumber(int number) {
                    return CastProtos.CastMessage.ProtocolVersion.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static CastProtos.CastMessage.ProtocolVersion valueOf(int number) {
                return forNumber(number);
            }

            public static CastProtos.CastMessage.ProtocolVersion forNumber(int number) {
                switch(number) {
                    case 0:
                        return CASTV2_1_0;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<CastProtos.CastMessage.ProtocolVersion> internalGetValueMap() {
                return internalValueMap;
            }

            public static Internal.EnumVerifier internalGetVerifier() {
                return CastProtos.CastMessage.ProtocolVersion.ProtocolVersionVerifier.INSTANCE;
            }

            private ProtocolVersion(int value) {
                this.value = value;
            }

            private static final class ProtocolVersionVerifier implements Internal.EnumVerifier {
                static final Internal.EnumVerifier INSTANCE = new CastProtos.CastMessage.ProtocolVersion.ProtocolVersionVerifier();

                private ProtocolVersionVerifier() {
                }

                public boolean isInRange(int number) {
                    return CastProtos.CastMessage.ProtocolVersion.forNumber(number) != null;
                }
            }
        }

        public static enum PayloadType implements Internal.EnumLite {
            STRING(0),
            BINARY(1);

            public static final int STRING_VALUE = 0;
            public static final int BINARY_VALUE = 1;
            private static final Internal.EnumLiteMap<CastProtos.CastMessage.PayloadType> internalValueMap = new Internal.EnumLiteMap<CastProtos.CastMessage.PayloadType>() {
                public CastProtos.CastMessage.PayloadType findValueByNumber(int number) {
                    return CastProtos.CastMessage.PayloadType.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static CastProtos.CastMessage.PayloadType valueOf(int number) {
                return forNumber(number);
            }

            public static CastProtos.CastMessage.PayloadType forNumber(int number) {
                switch(number) {
                    case 0:
                        return STRING;
                    case 1:
                        return BINARY;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<CastProtos.CastMessage.PayloadType> internalGetValueMap() {
                return internalValueMap;
            }

            public static Internal.EnumVerifier internalGetVerifier() {
                return CastProtos.CastMessage.PayloadType.PayloadTypeVerifier.INSTANCE;
            }

            private PayloadType(int value) {
                this.value = value;
            }

            private static final class PayloadTypeVerifier implements Internal.EnumVerifier {
                static final Internal.EnumVerifier INSTANCE = new CastProtos.CastMessage.PayloadType.PayloadTypeVerifier();

                private PayloadTypeVerifier() {
                }

                public boolean isInRange(int number) {
                    return CastProtos.CastMessage.PayloadType.forNumber(number) != null;
                }
            }
        }
    }

    public interface CastMessageOrBuilder extends MessageLiteOrBuilder {
        boolean hasProtocolVersion();

        CastProtos.CastMessage.ProtocolVersion getProtocolVersion();

        boolean hasSourceId();

        String getSourceId();

        ByteString getSourceIdBytes();

        boolean hasDestinationId();

        String getDestinationId();

        ByteString getDestinationIdBytes();

        boolean hasNamespace();

        String getNamespace();

        ByteString getNamespaceBytes();

        boolean hasPayloadType();

        CastProtos.CastMessage.PayloadType getPayloadType();

        boolean hasPayloadUtf8();

        String getPayloadUtf8();

        ByteString getPayloadUtf8Bytes();

        boolean hasPayloadBinary();

        ByteString getPayloadBinary();
    }

    public static final class AuthChallenge extends GeneratedMessageLite<CastProtos.AuthChallenge, CastProtos.AuthChallenge.Builder> implements CastProtos.AuthChallengeOrBuilder {
        private static final CastProtos.AuthChallenge DEFAULT_INSTANCE;
        private static volatile Parser<CastProtos.AuthChallenge> PARSER;

        private AuthChallenge() {
        }

        public static CastProtos.AuthChallenge parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static CastProtos.AuthChallenge parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static CastProtos.AuthChallenge parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthChallenge parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthChallenge parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthChallenge parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthChallenge parseFrom(InputStream stream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthChallenge parseFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthChallenge parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthChallenge parseDelimitedFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthChallenge parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CastProtos.AuthChallenge parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static CastProtos.AuthChallenge.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CastProtos.AuthChallenge.Builder newBuilder(CastProtos.AuthChallenge challenge) {
            return DEFAULT_INSTANCE.createBuilder(challenge);
        }

        static {
            DEFAULT_INSTANCE = new CastProtos.AuthChallenge();
            GeneratedMessageLite.registerDefaultInstance(CastProtos.AuthChallenge.class, DEFAULT_INSTANCE);
        }

        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CastProtos.AuthChallenge();
                case NEW_BUILDER:
                    return new CastProtos.AuthChallenge.Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0000", null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser currentParser = PARSER;
                    if (currentParser == null) {
                        synchronized(CastProtos.AuthChallenge.class) {
                            currentParser = PARSER;
                            if (currentParser == null) {
                                PARSER = currentParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return currentParser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CastProtos.AuthChallenge getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CastProtos.AuthChallenge> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CastProtos.AuthChallenge, CastProtos.AuthChallenge.Builder> implements CastProtos.AuthChallengeOrBuilder {
            private Builder() {
                super(CastProtos.AuthChallenge.DEFAULT_INSTANCE);
            }
        }
    }

    public interface AuthChallengeOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class AuthResponse extends GeneratedMessageLite<CastProtos.AuthResponse, CastProtos.AuthResponse.Builder> implements CastProtos.AuthResponseOrBuilder {
        private int bitField0_;
        public static final int SIGNATURE_FIELD_NUMBER = 1;
        private ByteString signature_;
        public static final int CLIENT_AUTH_CERTIFICATE_FIELD_NUMBER = 2;
        private ByteString clientAuthCertificate_;
        public static final int CLIENT_CA_FIELD_NUMBER = 3;
        private Internal.ProtobufList<ByteString> clientCa_;

        private AuthResponse() {
            this.signature_ = ByteString.EMPTY;
            this.clientAuthCertificate_ = ByteString.EMPTY;
            this.clientCa_ = emptyProtobufList();
        }

        public boolean hasSignature() {
            return (this.bitField0_ & 1) != 0;
        }

        public ByteString getSignature() {
            return this.signature_;
        }

        private void setSignature(ByteString signature) {
            signature.getClass();
            this.bitField0_ |= 1;
            this.signature_ = signature;
        }

        private void clearSignature() {
            this.bitField0_ &= -2;
            this.signature_ = getDefaultInstance().getSignature();
        }

        public boolean hasClientAuthCertificate() {
            return (this.bitField0_ & 2) != 0;
        }

        public ByteString getClientAuthCertificate() {
            return this.clientAuthCertificate_;
        }

        private void setClientAuthCertificate(ByteString certificate) {
            certificate.getClass();
            this.bitField0_ |= 2;
            this.clientAuthCertificate_ = certificate;
        }

        private void clearClientAuthCertificate() {
            this.bitField0_ &= -3;
            this.clientAuthCertificate_ = getDefaultInstance().getClientAuthCertificate();
        }

        public List<ByteString> getClientCaList() {
            return this.clientCa_;
        }

        public int getClientCaCount() {
            return this.clientCa_.size();
        }

        public ByteString getClientCa(int index) {
            return this.clientCa_.get(index);
        }

        private void ensureClientCaIsMutable() {
            Internal.ProtobufList<ByteString> clientCa = this.clientCa_;
            if (!clientCa.isModifiable()) {
                this.clientCa_ = mutableCopy(clientCa);
            }
        }

        private void setClientCa(int index, ByteString value) {
            value.getClass();
            this.ensureClientCaIsMutable();
            this.clientCa_.set(index, value);
        }

        private void addClientCa(ByteString value) {
            value.getClass();
            this.ensureClientCaIsMutable();
            this.clientCa_.add(value);
        }

        private void addAllClientCa(Iterable<? extends ByteString> values) {
            this.ensureClientCaIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(values, this.clientCa_);
        }

        private void clearClientCa() {
            this.clientCa_ = emptyProtobufList();
        }

        public static CastProtos.AuthResponse parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static CastProtos.AuthResponse parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static CastProtos.AuthResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthResponse parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthResponse parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthResponse parseFrom(InputStream stream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthResponse parseFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthResponse parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthResponse parseDelimitedFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthResponse parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CastProtos.AuthResponse parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static CastProtos.AuthResponse.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CastProtos.AuthResponse.Builder newBuilder(CastProtos.AuthResponse response) {
            return DEFAULT_INSTANCE.createBuilder(response);
        }

        private byte memoizedIsInitialized = 2;
        private static final CastProtos.AuthResponse DEFAULT_INSTANCE;
        private static volatile Parser<CastProtos.AuthResponse> PARSER;

        static {
            DEFAULT_INSTANCE = new CastProtos.AuthResponse();
            GeneratedMessageLite.registerDefaultInstance(CastProtos.AuthResponse.class, DEFAULT_INSTANCE);
        }

        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CastProtos.AuthResponse();
                case NEW_BUILDER:
                    return new CastProtos.AuthResponse.Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "signature_", "clientAuthCertificate_", "clientCa_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0001\u0002\u0001\u150a\u0000\u0002\u150a\u0001\u0003\u001c", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser currentParser = PARSER;
                    if (currentParser == null) {
                        synchronized(CastProtos.AuthResponse.class) {
                            currentParser = PARSER;
                            if (currentParser == null) {
                                PARSER = currentParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return currentParser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return memoizedIsInitialized;
                case SET_MEMOIZED_IS_INITIALIZED:
                    memoizedIsInitialized = (byte)(arg0 == null ? 0 : 1);
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CastProtos.AuthResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CastProtos.AuthResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CastProtos.AuthResponse, CastProtos.AuthResponse.Builder> implements CastProtos.AuthResponseOrBuilder {
            private Builder() {
                super(CastProtos.AuthResponse.DEFAULT_INSTANCE);
            }

            public boolean hasSignature() {
                return this.instance.hasSignature();
            }

            public ByteString getSignature() {
                return this.instance.getSignature();
            }

            public CastProtos.AuthResponse.Builder setSignature(ByteString value) {
                this.copyOnWrite();
                this.instance.setSignature(value);
                return this;
            }

            public CastProtos.AuthResponse.Builder clearSignature() {
                this.copyOnWrite();
                this.instance.clearSignature();
                return this;
            }

            public boolean hasClientAuthCertificate() {
                return this.instance.hasClientAuthCertificate();
            }

            public ByteString getClientAuthCertificate() {
                return this.instance.getClientAuthCertificate();
            }

            public CastProtos.AuthResponse.Builder setClientAuthCertificate(ByteString value) {
                this.copyOnWrite();
                this.instance.setClientAuthCertificate(value);
                return this;
            }

            public CastProtos.AuthResponse.Builder clearClientAuthCertificate() {
                this.copyOnWrite();
                this.instance.clearClientAuthCertificate();
                return this;
            }

            public List<ByteString> getClientCaList() {
                return Collections.unmodifiableList(this.instance.getClientCaList());
            }

            public int getClientCaCount() {
                return this.instance.getClientCaCount();
            }

            public ByteString getClientCa(int index) {
                return this.instance.getClientCa(index);
            }

            public CastProtos.AuthResponse.Builder setClientCa(int index, ByteString value) {
                this.copyOnWrite();
                this.instance.setClientCa(index, value);
                return this;
            }

            public CastProtos.AuthResponse.Builder addClientCa(ByteString value) {
                this.copyOnWrite();
                this.instance.addClientCa(value);
                return this;
            }

            public CastProtos.AuthResponse.Builder addAllClientCa(Iterable<? extends ByteString> values) {
                this.copyOnWrite();
                this.instance.addAllClientCa(values);
                return this;
            }

            public CastProtos.AuthResponse.Builder clearClientCa() {
                this.copyOnWrite();
                this.instance.clearClientCa();
                return this;
            }
        }
    }

    public interface AuthResponseOrBuilder extends MessageLiteOrBuilder {
        boolean hasSignature();

        ByteString getSignature();

        boolean hasClientAuthCertificate();

        ByteString getClientAuthCertificate();

        List<ByteString> getClientCaList();

        int getClientCaCount();

        ByteString getClientCa(int index);
    }

    public static final class AuthError extends GeneratedMessageLite<CastProtos.AuthError, CastProtos.AuthError.Builder> implements CastProtos.AuthErrorOrBuilder {
        private int bitField0_;
        public static final int ERROR_TYPE_FIELD_NUMBER = 1;
        private int errorType_;

        private AuthError() {
        }

        public boolean hasErrorType() {
            return (this.bitField0_ & 1) != 0;
        }

        public CastProtos.AuthError.ErrorType getErrorType() {
            CastProtos.AuthError.ErrorType type = CastProtos.AuthError.ErrorType.forNumber(this.errorType_);
            return type == null ? CastProtos.AuthError.ErrorType.INTERNAL_ERROR : type;
        }

        private void setErrorType(CastProtos.AuthError.ErrorType type) {
            this.errorType_ = type.getNumber();
            this.bitField0_ |= 1;
        }

        private void clearErrorType() {
            this.bitField0_ &= -2;
            this.errorType_ = 0;
        }

        public static CastProtos.AuthError parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static CastProtos.AuthError parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static CastProtos.AuthError parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthError parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthError parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.AuthError parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.AuthError parseFrom(InputStream stream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthError parseFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthError parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.AuthError parseDelimitedFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.AuthError parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CastProtos.AuthError parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static CastProtos.AuthError.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CastProtos.AuthError.Builder newBuilder(CastProtos.AuthError error) {
            return DEFAULT_INSTANCE.createBuilder(error);
        }

        private byte memoizedIsInitialized = 2;
        private static final CastProtos.AuthError DEFAULT_INSTANCE;
        private static volatile Parser<CastProtos.AuthError> PARSER;

        static {
            DEFAULT_INSTANCE = new CastProtos.AuthError();
            GeneratedMessageLite.registerDefaultInstance(CastProtos.AuthError.class, DEFAULT_INSTANCE);
        }

        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CastProtos.AuthError();
                case NEW_BUILDER:
                    return new CastProtos.AuthError.Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "errorType_", CastProtos.AuthError.ErrorType.internalGetVerifier()};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0001\u0001\u1d0c\u0000", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser currentParser = PARSER;
                    if (currentParser == null) {
                        synchronized(CastProtos.AuthError.class) {
                            currentParser = PARSER;
                            if (currentParser == null) {
                                PARSER = currentParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return currentParser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return memoizedIsInitialized;
                case SET_MEMOIZED_IS_INITIALIZED:
                    memoizedIsInitialized = (byte)(arg0 == null ? 0 : 1);
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CastProtos.AuthError getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CastProtos.AuthError> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CastProtos.AuthError, CastProtos.AuthError.Builder> implements CastProtos.AuthErrorOrBuilder {
            private Builder() {
                super(CastProtos.AuthError.DEFAULT_INSTANCE);
            }

            public boolean hasErrorType() {
                return this.instance.hasErrorType();
            }

            public CastProtos.AuthError.ErrorType getErrorType() {
                return this.instance.getErrorType();
            }

            public CastProtos.AuthError.Builder setErrorType(CastProtos.AuthError.ErrorType type) {
                this.copyOnWrite();
                this.instance.setErrorType(type);
                return this;
            }

            public CastProtos.AuthError.Builder clearErrorType() {
                this.copyOnWrite();
                this.instance.clearErrorType();
                return this;
            }
        }

        public static enum ErrorType implements Internal.EnumLite {
            INTERNAL_ERROR(0),
            NO_TLS(1);

            public static final int INTERNAL_ERROR_VALUE = 0;
            public static final int NO_TLS_VALUE = 1;
            private static final Internal.EnumLiteMap<CastProtos.AuthError.ErrorType> internalValueMap = new Internal.EnumLiteMap<CastProtos.AuthError.ErrorType>() {
                public CastProtos.AuthError.ErrorType findValueByNumber(int number) {
                    return CastProtos.AuthError.ErrorType.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static CastProtos.AuthError.ErrorType valueOf(int number) {
                return forNumber(number);
            }

            public static CastProtos.AuthError.ErrorType forNumber(int number) {
                switch(number) {
                    case 0:
                        return INTERNAL_ERROR;
                    case 1:
                        return NO_TLS;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<CastProtos.AuthError.ErrorType> internalGetValueMap() {
                return internalValueMap;
            }

            public static Internal.EnumVerifier internalGetVerifier() {
                return CastProtos.AuthError.ErrorType.ErrorTypeVerifier.INSTANCE;
            }

            private ErrorType(int value) {
                this.value = value;
            }

            private static final class ErrorTypeVerifier implements Internal.EnumVerifier {
                static final Internal.EnumVerifier INSTANCE = new CastProtos.AuthError.ErrorType.ErrorTypeVerifier();

                private ErrorTypeVerifier() {
                }

                public boolean isInRange(int number) {
                    return CastProtos.AuthError.ErrorType.forNumber(number) != null;
                }
            }
        }
    }

    public interface AuthErrorOrBuilder extends MessageLiteOrBuilder {
        boolean hasErrorType();

        CastProtos.AuthError.ErrorType getErrorType();
    }

    public static final class DeviceAuthMessage extends GeneratedMessageLite<CastProtos.DeviceAuthMessage, CastProtos.DeviceAuthMessage.Builder> implements CastProtos.DeviceAuthMessageOrBuilder {
        private int bitField0_;
        public static final int CHALLENGE_FIELD_NUMBER = 1;
        private CastProtos.AuthChallenge challenge_;
        public static final int RESPONSE_FIELD_NUMBER = 2;
        private CastProtos.AuthResponse response_;
        public static final int ERROR_FIELD_NUMBER = 3;
        private CastProtos.AuthError error_;

        private DeviceAuthMessage() {
        }

        public boolean hasChallenge() {
            return (this.bitField0_ & 1) != 0;
        }

        public CastProtos.AuthChallenge getChallenge() {
            return this.challenge_ == null ? CastProtos.AuthChallenge.getDefaultInstance() : this.challenge_;
        }

        private void setChallenge(CastProtos.AuthChallenge challenge) {
            challenge.getClass();
            this.challenge_ = challenge;
            this.bitField0_ |= 1;
        }

        private void mergeChallenge(CastProtos.AuthChallenge challenge) {
            challenge.getClass();
            if (this.challenge_ != null && this.challenge_ != CastProtos.AuthChallenge.getDefaultInstance()) {
                this.challenge_ = CastProtos.AuthChallenge.newBuilder(this.challenge_).mergeFrom(challenge).buildPartial();
            } else {
                this.challenge_ = challenge;
            }

            this.bitField0_ |= 1;
        }

        private void clearChallenge() {
            this.challenge_ = null;
            this.bitField0_ &= -2;
        }

        public boolean hasResponse() {
            return (this.bitField0_ & 2) != 0;
        }

        public CastProtos.AuthResponse getResponse() {
            return this.response_ == null ? CastProtos.AuthResponse.getDefaultInstance() : this.response_;
        }

        private void setResponse(CastProtos.AuthResponse response) {
            response.getClass();
            this.response_ = response;
            this.bitField0_ |= 2;
        }

        private void mergeResponse(CastProtos.AuthResponse response) {
            response.getClass();
            if (this.response_ != null && this.response_ != CastProtos.AuthResponse.getDefaultInstance()) {
                this.response_ = CastProtos.AuthResponse.newBuilder(this.response_).mergeFrom(response).buildPartial();
            } else {
                this.response_ = response;
            }

            this.bitField0_ |= 2;
        }

        private void clearResponse() {
            this.response_ = null;
            this.bitField0_ &= -3;
        }

        public boolean hasError() {
            return (this.bitField0_ & 4) != 0;
        }

        public CastProtos.AuthError getError() {
            return this.error_ == null ? CastProtos.AuthError.getDefaultInstance() : this.error_;
        }

        private void setError(CastProtos.AuthError error) {
            error.getClass();
            this.error_ = error;
            this.bitField0_ |= 4;
        }

        private void mergeError(CastProtos.AuthError error) {
            error.getClass();
            if (this.error_ != null && this.error_ != CastProtos.AuthError.getDefaultInstance()) {
                this.error_ = CastProtos.AuthError.newBuilder(this.error_).mergeFrom(error).buildPartial();
            } else {
                this.error_ = error;
            }

            this.bitField0_ |= 4;
        }

        private void clearError() {
            this.error_ = null;
            this.bitField0_ &= -5;
        }

        public static CastProtos.DeviceAuthMessage parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(InputStream stream) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.DeviceAuthMessage parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static CastProtos.DeviceAuthMessage parseDelimitedFrom(InputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, registry);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CastProtos.DeviceAuthMessage parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static CastProtos.DeviceAuthMessage.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CastProtos.DeviceAuthMessage.Builder newBuilder(CastProtos.DeviceAuthMessage message) {
            return DEFAULT_INSTANCE.createBuilder(message);
        }

        private byte memoizedIsInitialized = 2;
        private static final CastProtos.DeviceAuthMessage DEFAULT_INSTANCE;
        private static volatile Parser<CastProtos.DeviceAuthMessage> PARSER;

        static {
            DEFAULT_INSTANCE = new CastProtos.DeviceAuthMessage();
            GeneratedMessageLite.registerDefaultInstance(CastProtos.DeviceAuthMessage.class, DEFAULT_INSTANCE);
        }

        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CastProtos.DeviceAuthMessage();
                case NEW_BUILDER:
                    return new CastProtos.DeviceAuthMessage.Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "challenge_", "response_", "error_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0002\u0001\u1009\u0000\u0002\u1409\u0001\u0003\u1409\u0002", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser currentParser = PARSER;
                    if (currentParser == null) {
                        synchronized(CastProtos.DeviceAuthMessage.class) {
                            currentParser = PARSER;
                            if (currentParser == null) {
                                PARSER = currentParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return currentParser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return memoizedIsInitialized;
                case SET_MEMOIZED_IS_INITIALIZED:
                    memoizedIsInitialized = (byte)(arg0 == null ? 0 : 1);
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CastProtos.DeviceAuthMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CastProtos.DeviceAuthMessage> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CastProtos.DeviceAuthMessage, CastProtos.DeviceAuthMessage.Builder> implements CastProtos.DeviceAuthMessageOrBuilder {
            private Builder() {
                super(CastProtos.DeviceAuthMessage.DEFAULT_INSTANCE);
            }

            public boolean hasChallenge() {
                return this.instance.hasChallenge();
            }

            public CastProtos.AuthChallenge getChallenge() {
                return this.instance.getChallenge();
            }

            public CastProtos.DeviceAuthMessage.Builder setChallenge(CastProtos.AuthChallenge challenge) {
                this.copyOnWrite();
                this.instance.setChallenge(challenge);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder setChallenge(CastProtos.AuthChallenge.Builder builder) {
                this.copyOnWrite();
                this.instance.setChallenge(builder.build());
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder mergeChallenge(CastProtos.AuthChallenge challenge) {
                this.copyOnWrite();
                this.instance.mergeChallenge(challenge);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder clearChallenge() {
                this.copyOnWrite();
                this.instance.clearChallenge();
                return this;
            }

            public boolean hasResponse() {
                return this.instance.hasResponse();
            }

            public CastProtos.AuthResponse getResponse() {
                return this.instance.getResponse();
            }

            public CastProtos.DeviceAuthMessage.Builder setResponse(CastProtos.AuthResponse response) {
                this.copyOnWrite();
                this.instance.setResponse(response);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder setResponse(CastProtos.AuthResponse.Builder builder) {
                this.copyOnWrite();
                this.instance.setResponse(builder.build());
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder mergeResponse(CastProtos.AuthResponse response) {
                this.copyOnWrite();
                this.instance.mergeResponse(response);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder clearResponse() {
                this.copyOnWrite();
                this.instance.clearResponse();
                return this;
            }

            public boolean hasError() {
                return this.instance.hasError();
            }

            public CastProtos.AuthError getError() {
                return this.instance.getError();
            }

            public CastProtos.DeviceAuthMessage.Builder setError(CastProtos.AuthError error) {
                this.copyOnWrite();
                this.instance.setError(error);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder setError(CastProtos.AuthError.Builder builder) {
                this.copyOnWrite();
                this.instance.setError(builder.build());
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder mergeError(CastProtos.AuthError error) {
                this.copyOnWrite();
                this.instance.mergeError(error);
                return this;
            }

            public CastProtos.DeviceAuthMessage.Builder clearError() {
                this.copyOnWrite();
                this.instance.clearError();
                return this;
            }
        }
    }

    public interface DeviceAuthMessageOrBuilder extends MessageLiteOrBuilder {
        boolean hasChallenge();

        CastProtos.AuthChallenge getChallenge();

        boolean hasResponse();

        CastProtos.AuthResponse getResponse();

        boolean hasError();

        CastProtos.AuthError getError();
    }
}
