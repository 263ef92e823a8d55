#!/bin/bash
# Runs a command inside a network namespace of its own, so that multicast discovery queries and
# replies never leave this machine (needs root):
#
#   bash stubs/testnet.sh <command> [args...]
#
# The namespace holds lo and one veth pair: v0 192.0.2.1/24 (the client's side) and v1
# 192.0.2.2/24 (the device stand-in's side), with the multicast route 224.0.0.0/4 on v0. Both
# addresses are local, so accept_local (rp_filter off) lets each end take datagrams from the other. The
# namespace has no way out; it is removed when the command ends. The command sees SMX_TESTNET set
# to the namespace's name (DiscoveryTest runs only then).
set -euo pipefail
ns=smx-testnet-$$
ip netns add "$ns"
trap 'ip netns delete "$ns"' EXIT
trap 'exit 130' INT TERM
run() { ip netns exec "$ns" "$@"; }
run ip link set lo up
run ip link add v0 type veth peer name v1
run ip addr add 192.0.2.1/24 dev v0
run ip addr add 192.0.2.2/24 dev v1
run ip link set v0 up
run ip link set v1 up
run ip route add 224.0.0.0/4 dev v0
for c in all v0 v1; do
  run sh -c "echo 1 >/proc/sys/net/ipv4/conf/$c/accept_local; echo 0 >/proc/sys/net/ipv4/conf/$c/rp_filter"
done
export SMX_TESTNET=$ns
run "$@"
