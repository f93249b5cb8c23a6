package com.fendarel.agent.shadow.protobuf

// The project's relocated protobuf runtime names, pointed at protobuf-java.
typealias ByteString = com.google.protobuf.ByteString
typealias Message = com.google.protobuf.Message
