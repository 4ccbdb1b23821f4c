#!/bin/sh
# Patches one Amazon ECR image with copa from the service's plan and pushes the patched image.
# Started by PatchingService with: region, account id, image, patch id, tag, the patch's directory
# (which holds cyvifen_plan.json) and the repository (the image without its tag or digest).
# Progress goes to standard output; a failing step leaves its error text in
# <directory>/copa_error.log and the script exits non-zero.

region=$1
account=$2
image=$3
patch_id=$4
tag=$5
directory=$6
repository=$7
registry="$account.dkr.ecr.$region.amazonaws.com"
error_log="$directory/copa_error.log"

run() {
	echo "$1"
	shift
	if ! "$@" 2>"$error_log"; then
		echo "Step failed, see copa_error.log"
		exit 1
	fi
	rm -f "$error_log"
}

login() {
	aws ecr get-login-password --region "$region" | docker login --username AWS --password-stdin "$registry"
}

echo "Patch $patch_id of $image"
run "Logging in to $registry" login
run "Patching $image" copa patch --image "$image" --report "$directory/cyvifen_plan.json" --scanner cyvifen --tag "$tag-patched"
run "Pushing $repository:$tag-patched" docker push "$repository:$tag-patched"
echo "Patch $patch_id done"
